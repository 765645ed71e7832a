/*
 * Each VoiceBridge test builds a bridge whose socket keeps only the type field of every JSON
 * message the bridge sends. Events go in through receive() as JSON built by event(), and the tests
 * then read the bridge's fields and the sent list. The ProtectionRecord tests save, find, delete
 * and scan files in the Robolectric application's storage.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules an AI call rests on: VoiceBridge's handling of platform events, and ProtectionRecord. */
@RunWith(RobolectricTestRunner.class)
public class AiCallRulesTest {
    /**
     * JUnit makes a fresh instance for each test method, so this list starts empty in every test.
     */
    final List<String> sent = new ArrayList<>();

    VoiceBridge bridge() {
        VoiceBridge bridge = new VoiceBridge();
        // The overridden send keeps messages off the network. A message that is not valid JSON
        // fails the test with AssertionError.
        bridge.socket = new WebSocketClient(URI.create("wss://api.realtime.example/app/v1/realtime")) {
            @Override public void send(String text) {
                try { sent.add(new JSONObject(text).optString("type")); } catch (org.json.JSONException e) { throw new AssertionError(e); }
            }
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        return bridge;
    }

    /**
     * more holds alternating keys and values. For example, event("x", null, "item_id", "i1") gives
     * {"type":"x","item_id":"i1"}, and a null response leaves out response_id.
     */
    static String event(String type, String response, Object... more) throws Exception {
        JSONObject event = new JSONObject().put("type", type);
        if (response != null) event.put("response_id", response);
        for (int i = 0; i < more.length; i += 2) event.put((String) more[i], more[i + 1]);
        return event.toString();
    }

    /**
     * Each sample becomes 4 bytes of little-endian float 0.25, so 240 samples are 960 bytes before
     * Base64.
     */
    static String audio(int samples) {
        ByteBuffer floats = ByteBuffer.allocate(samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) floats.putFloat(0.25f);
        return Base64.getEncoder().encodeToString(floats.array());
    }

    @Test public void sessionMustUseTheFormatsTheBridgeStreams() throws Exception {
        VoiceBridge wrong = bridge();
        // The bridge refuses a 24 kHz input format. Only 16 kHz PCM16 in with 24 kHz float32 out
        // makes it ready.
        wrong.receive(event("session.created", null, "input_format", "pcm16le_24000_mono", "output_format", "float32le_24000_mono"));
        assertFalse(wrong.ready);
        assertEquals("平台音频格式不匹配", wrong.failure.get().getMessage());
        VoiceBridge right = bridge();
        right.receive(event("session.created", null, "input_format", "pcm16le_16000_mono", "output_format", "float32le_24000_mono"));
        assertTrue(right.ready);
    }

    @Test public void bargeInCancelsDropsQueuedAudioAndFiltersTheInterruptedResponse() throws Exception {
        VoiceBridge bridge = bridge();
        bridge.receive(event("response.output_audio.started", "r1"));
        // 240 float samples queue as 480 bytes, that is 2 bytes per sample after conversion to
        // PCM16.
        bridge.receive(event("response.output_audio.delta", "r1", "delta", audio(240)));
        assertEquals(480, bridge.pendingBytes);
        assertTrue(bridge.playing);
        // The start of the caller's transcription acts as a barge-in: the queue empties and
        // exactly one response.cancel goes out.
        bridge.receive(event("conversation.item.input_audio_transcription.started", null, "item_id", "i1"));
        assertEquals(0, bridge.pendingBytes);
        assertEquals(List.of("response.cancel"), sent);
        assertTrue(bridge.cancelPending);
        // While the cancel is pending, a later delta of the same response is dropped and counted
        // instead of queued.
        bridge.receive(event("response.output_audio.delta", "r1", "delta", audio(240)));
        assertEquals(0, bridge.pendingBytes);
        assertEquals(1, bridge.droppedPackets);
        bridge.receive(event("response.canceled", "r1"));
        assertFalse(bridge.cancelPending);
        // The interrupted response stays filtered; the next one plays.
        bridge.receive(event("response.output_audio.delta", "r1", "delta", audio(240)));
        // After response.canceled, r1's deltas are still dropped, so the count reaches 2, while r2
        // plays normally.
        bridge.receive(event("response.output_audio.started", "r2"));
        bridge.receive(event("response.output_audio.delta", "r2", "delta", audio(240)));
        assertEquals(480, bridge.pendingBytes);
        assertEquals(2, bridge.droppedPackets);
    }

    @Test public void queueStopsGeneratingAtSixtySecondsAndKeepsWhatIsQueued() throws Exception {
        VoiceBridge bridge = bridge();
        bridge.receive(event("response.output_audio.started", "r1"));
        // This fills the queue to 100 bytes short of the cap. The next 480-byte delta does not
        // fit, so it is refused, a cancel goes out, and r1 is recorded under the key "r:r1".
        assertTrue(bridge.enqueue(new byte[VoiceBridge.MAX_PENDING_BYTES - 100]));
        bridge.receive(event("response.output_audio.delta", "r1", "delta", audio(240)));
        assertEquals(VoiceBridge.MAX_PENDING_BYTES - 100, bridge.pendingBytes);
        assertEquals(List.of("response.cancel"), sent);
        assertTrue(bridge.interruptedResponses.contains("r:r1"));
    }

    @Test public void replyTimeoutPromptsOnceThenFails() throws Exception {
        VoiceBridge bridge = bridge();
        bridge.awaitingReplyAt = 0;
        // 32 bytes per ms is 16 kHz PCM16. With awaitingReplyAt 0, this is 20 ms short of the
        // timeout, so nothing is sent.
        bridge.sentBytes = 32L * (VoiceBridge.REPLY_TIMEOUT_MS - 20);
        bridge.checkReplyTimeout();
        assertTrue(sent.isEmpty());
        bridge.sentBytes = 32L * VoiceBridge.REPLY_TIMEOUT_MS;
        // At exactly the timeout, the first prompt sends a cancel followed by a commit.
        bridge.checkReplyTimeout();
        assertEquals(List.of("response.cancel", "speech_text_buffer.commit"), sent);
        bridge.sentBytes += 32L * VoiceBridge.REPLY_TIMEOUT_MS;
        // A second full timeout with no audio sends nothing more and sets the failure instead.
        bridge.checkReplyTimeout();
        assertEquals(2, sent.size());
        assertEquals("AI 恢复提示也未返回音频，请人工接管", bridge.failure.get().getMessage());
    }

    @Test public void recordBindsTheFirstValidCallAndStaysDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProtectionRecord record = new ProtectionRecord();
        // A call id like "../x" is refused. The first valid id binds, and a later valid one cannot
        // replace it.
        assertFalse(record.bind("CB PLATFORM_CALL {\"call_id\":\"../x\",\"user_id\":\"U-1\"}"));
        assertTrue(record.bind("CB PLATFORM_CALL {\"call_id\":\"CALL-1\",\"user_id\":\"U-1\"}"));
        assertFalse(record.bind("CB PLATFORM_CALL {\"call_id\":\"CALL-2\",\"user_id\":\"U-1\"}"));
        assertEquals("CALL-1", record.id);
        record.capture("13512345678", 1_000, 2_000, true, 32_000);
        record.save(context);
        // The record can be found on disk after save, with seconds equal to 30 for these capture
        // arguments.
        assertEquals(30, ProtectionRecord.find(context, "U-1", "CALL-1").getLong("seconds"));
        File wave = ProtectionRecord.media(context, "U-1", "CALL-1", ".wav");
        wave.getParentFile().mkdirs();
        // A 100-byte file stands at the record's .wav media path so that delete has a file to
        // remove.
        Files.write(wave.toPath(), new byte[100]);
        assertTrue(ProtectionRecord.delete(context, "U-1", "CALL-1"));
        assertFalse(wave.exists());
        // Saving the in-memory record again after delete does not bring it back.
        record.save(context);
        assertNull(ProtectionRecord.find(context, "U-1", "CALL-1"));
    }

    @Test public void legacyAudioIsOnlyTheRecordingWhoseLogNamesThisCallAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File recordings = new File(context.getExternalFilesDir(null), "recordings");
        recordings.mkdirs();
        String own = "CB PLATFORM_CALL {\"call_id\":\"CALL-7\",\"user_id\":\"U-1\"}\n";
        Files.write(new File(recordings, "20240101-101010-001.txt").toPath(), own.getBytes("UTF-8"));
        Files.write(new File(recordings, "20240101-101010-001-downlink.wav").toPath(), new byte[100]);
        Files.write(new File(recordings, "20240101-101010-002.txt").toPath(),
            (own + "CB PLATFORM_CALL {\"call_id\":\"CALL-8\",\"user_id\":\"U-1\"}\n").getBytes("UTF-8"));
        Files.write(new File(recordings, "20240101-101010-002-downlink.wav").toPath(), new byte[100]);
        // Both logs name CALL-7, but the second also names CALL-8, so only the first log's
        // downlink recording is returned.
        List<File> legacy = ProtectionRecord.legacyAudio(context, "U-1", "CALL-7");
        assertEquals(List.of(new File(recordings, "20240101-101010-001-downlink.wav")), legacy);
    }
}
