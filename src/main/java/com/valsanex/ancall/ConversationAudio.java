package com.valsanex.ancall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The assistant's track of an AI call and its mix with the downlink recording. The assistant
 * track is 24 kHz PCM16 laid out on the call's timeline; the downlink is 16 kHz PCM16.
 */
final class ConversationAudio {
    static final int RATE = 24_000;

    private ConversationAudio() { }

    /**
     * Writes a chunk of played audio at its time on the call's timeline (ms since the downlink
     * recording began). Silence fills any gap before it; audio already written is never
     * overwritten, so a chunk that arrives late follows the previous one.
     */
    static void append(RandomAccessFile file, byte[] pcm, int offset, int length, long elapsedMs)
        throws IOException {
        long end = Math.max(44, file.length());
        long at = 44 + Math.max(0, elapsedMs) * RATE / 1000 * 2;
        if (at > end) {
            file.seek(end);
            byte[] silence = new byte[8192];
            for (long left = at - end; left > 0; left -= silence.length) {
                file.write(silence, 0, (int) Math.min(silence.length, left));
            }
        } else {
            at = end;
        }
        file.seek(at);
        file.write(pcm, offset, length & ~1);
        long data = file.length() - 44;
        file.seek(0);
        file.write(Wav.header((int) Math.min(Integer.MAX_VALUE, data), RATE));
    }

    /**
     * Writes a 24 kHz mono PCM16 WAV of the downlink, resampled from 16 kHz, plus the assistant
     * track, clipped, as long as the longer of the two. A missing or empty assistant track leaves
     * the downlink alone.
     */
    static void mix(File downlink, File assistant, File mixed) throws IOException {
        long downSamples = dataBytes(downlink) / 2;
        boolean hasAssistant = assistant.isFile() && assistant.length() > 44;
        long assistantSamples = hasAssistant ? dataBytes(assistant) / 2 : 0;
        long outSamples = Math.max(downSamples * 3 / 2, assistantSamples);
        if (outSamples * 2 > Integer.MAX_VALUE - 44) throw new IOException("录音过长");
        try (Samples down = new Samples(downlink);
             Samples voice = hasAssistant ? new Samples(assistant) : null;
             OutputStream out = new BufferedOutputStream(new FileOutputStream(mixed), 1 << 16)) {
            out.write(Wav.header((int) (outSamples * 2), RATE));
            // Downlink sample n sits at output time 1.5 n; each output sample j interpolates
            // between downlink samples floor(2j/3) and the next one.
            int previous = down.next(), following = down.next();
            long index = 0;
            for (long j = 0; j < outSamples; j++) {
                long position = j * 2;
                while (position / 3 > index) {
                    previous = following;
                    following = down.next();
                    index++;
                }
                int value = 0;
                if (index < downSamples) {
                    long frac = position % 3;
                    value = (int) ((previous * (3 - frac) + following * frac) / 3);
                }
                if (voice != null) value += voice.next();
                value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                out.write(value & 255);
                out.write((value >> 8) & 255);
            }
        }
    }

    /** The byte count of samples after a valid 44-byte header, or IOException. */
    static long dataBytes(File wave) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(wave))) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F'
                || header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E') {
                throw new IOException("不是 WAV 文件：" + wave.getName());
            }
        } catch (EOFException e) {
            throw new IOException("WAV 文件不完整：" + wave.getName(), e);
        }
        return wave.length() - 44;
    }

    /** PCM16 samples after the header, then zeros once the file ends. */
    static final class Samples implements AutoCloseable {
        final InputStream in;

        Samples(File wave) throws IOException {
            in = new BufferedInputStream(new FileInputStream(wave), 1 << 16);
            if (in.skip(44) != 44) throw new IOException("WAV 文件不完整：" + wave.getName());
        }

        int next() throws IOException {
            int low = in.read(), high = in.read();
            return high < 0 ? 0 : (short) (low | (high << 8));
        }

        @Override public void close() throws IOException { in.close(); }
    }
}
