package com.valsanex.ancall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** RIFF/WAVE headers for the 16-bit mono PCM files the bridges and pages write. */
final class Wav {
    private Wav() { }

    /** The 44-byte header of a 16-bit mono PCM WAV holding dataBytes of samples. */
    static byte[] header(int dataBytes, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + dataBytes)
            .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort((short) 2).putShort((short) 16)
            .put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataBytes);
        return header.array();
    }
}
