/*
 * Checks the 44-byte mono 16-bit WAV header from Wav.header, the decision of
 * CallRules.shouldForward, how ConversationAudio.append lays PCM chunks on a track's timeline, and
 * how ConversationAudio.mix resamples a 16 kHz downlink to 24 kHz and adds an assistant track. The
 * helpers wave and samples write and read such files in a per-test folder, taking the header to be
 * exactly 44 bytes followed by little-endian samples.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WAV files the bridges write and ProtectionRecord mixes, and the pre-setup call rule. */
public class AudioFilesTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names need only be
     * unique within one test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Decodes everything after the 44-byte header as little-endian shorts; an odd trailing byte is
     * dropped by the division, e.g. 49 bytes give 2 samples.
     */
    static short[] samples(File wave) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wave.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] result = new short[(data.capacity() - 44) / 2];
        data.position(44);
        data.asShortBuffer().get(result);
        return result;
    }

    /**
     * Writes a header sized for two bytes per sample at the given rate, then the samples, so four
     * values give 8 data bytes and no values give a bare header.
     */
    File wave(String name, int rate, short... values) throws IOException {
        File file = folder.newFile(name);
        ByteBuffer data = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : values) data.putShort(v);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(Wav.header(values.length * 2, rate));
            out.write(data.array());
        }
        return file;
    }

    @Test public void headerDescribesMonoPcm16() {
        ByteBuffer header = ByteBuffer.wrap(Wav.header(3200, 16000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.capacity());
        assertEquals("RIFF", new String(header.array(), 0, 4));
        // The RIFF size counts the 36 header bytes after it plus the data.
        assertEquals(36 + 3200, header.getInt(4));
        assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate is 16000 samples × 1 channel × 2 bytes = 32000.
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(header.array(), 36, 4));
        assertEquals(3200, header.getInt(40));
    }

    /**
     * shouldForward must say yes to this number, its spaced +86 form and the text unknown, and no
     * to a number one digit away.
     */
    @Test public void callRulesKeepWhitelistAndUnreadableNumbersManual() {
        assertTrue(CallRules.shouldForward("13000000001"));
        assertTrue(CallRules.shouldForward("+86 130-0000-0001"));
        assertTrue(CallRules.shouldForward("unknown"));
        assertFalse(CallRules.shouldForward("13000000002"));
    }

    @Test public void appendPlacesChunksOnTheTimelineWithoutOverwriting() throws Exception {
        File file = folder.newFile("call.assistant");
        try (RandomAccessFile track = new RandomAccessFile(file, "rw")) {
            track.write(Wav.header(0, 24_000));
            // As little-endian bytes this chunk is the samples 1 and 2; the later chunk's offset 2
            // and length 2 pick only sample 3.
            byte[] chunk = {1, 0, 2, 0};
            // 10 ms at 24 kHz is 240 samples of silence before the first chunk.
            ConversationAudio.append(track, chunk, 0, 4, 10);
            // A chunk stamped earlier than the end of the track follows it instead.
            ConversationAudio.append(track, new byte[]{9, 9, 3, 0}, 2, 2, 0);
        }
        short[] pcm = samples(file);
        // 240 of silence + 2 + 1 = 243 samples.
        assertEquals(243, pcm.length);
        assertEquals(0, pcm[239]);
        assertArrayEquals(new short[]{1, 2, 3}, new short[]{pcm[240], pcm[241], pcm[242]});
        // The header's data size at byte 40 must be rewritten to 243 × 2 = 486.
        assertEquals(486, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
    }

    @Test public void mixResamplesDownlinkAddsAssistantAndClips() throws Exception {
        File downlink = wave("down.wav", 16_000, (short) 300, (short) 600, (short) 30000, (short) 30000);
        File assistant = wave("down.wav.assistant", 24_000, (short) 5000, (short) 5000, (short) 5000, (short) 5000,
            (short) 5000, (short) 5000, (short) 5000, (short) -5000);
        File mixed = new File(folder.getRoot(), "down.wav.mixed");
        ConversationAudio.mix(downlink, assistant, mixed);
        short[] out = samples(mixed);
        // Four downlink samples at 16 kHz last six at 24 kHz; the assistant's eight are longer.
        assertEquals(8, out.length);
        // Output sample 0 aligns with downlink sample 0: 5000 + 300.
        assertEquals(5300, out[0]);
        // Output index 1 falls at downlink position 16/24 = 2/3; interpolating 300 + (2/3) × 300 =
        // 500, plus 5000, matches.
        assertEquals(5500, out[1]);
        // Both downlink neighbours are 30000, so 30000 + 5000 = 35000 must clip to 32767.
        assertEquals(Short.MAX_VALUE, out[4]);
        // Past the six resampled downlink samples only the assistant remains.
        assertEquals(-5000, out[7]);
        assertEquals(24_000, ByteBuffer.wrap(Files.readAllBytes(mixed.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test public void mixWithoutAssistantIsTheDownlinkAloneAndRefusesBrokenFiles() throws Exception {
        File downlink = wave("alone.wav", 16_000, (short) 100, (short) 100);
        File mixed = new File(folder.getRoot(), "alone.mixed");
        ConversationAudio.mix(downlink, new File(folder.getRoot(), "missing.assistant"), mixed);
        // Two samples at 16 kHz become 2 × 24/16 = 3 at 24 kHz, whether the assistant file is
        // missing or holds no samples.
        assertEquals(3, samples(mixed).length);
        ConversationAudio.mix(downlink, wave("empty.assistant", 24_000), mixed);
        assertEquals(3, samples(mixed).length);
        File broken = folder.newFile("broken.wav");
        // Three bytes cannot hold the 44-byte header, so mix must throw IOException.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        try {
            ConversationAudio.mix(broken, new File(folder.getRoot(), "none"), mixed);
            fail("a truncated downlink must not mix");
        } catch (IOException expected) { }
    }
}
