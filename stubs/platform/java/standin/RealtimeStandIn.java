/*
 * Stand-in for the platform's realtime voice socket (wss://api.realtime.example/app/v1/realtime),
 * part of the platform stand-in. It checks the Bearer token and the call, takes the caller's
 * 16 kHz PCM16 audio and answers each committed turn or text with transcription events and a
 * reply spoken as a plain 24 kHz float32 tone; it ends the session when the minutes run out.
 */
package standin;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

final class RealtimeStandIn extends WebSocketServer {
    final PlatformStandIn platform;
    final CountDownLatch started = new CountDownLatch(1);

    RealtimeStandIn(PlatformStandIn platform, InetSocketAddress address, SSLContext tls) {
        super(address);
        this.platform = platform;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** One realtime session: its account, call and the reply being spoken. */
    static final class Session {
        final ExecutorService speaker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "realtime-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        PlatformStandIn.Account account;
        String callId = "";
        int tone = 300, turns, responses;
        long turnBytes;
        volatile String speaking = "";
        volatile boolean cancelled, closed;
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().equals("/app/v1/realtime")) {
            socket.close(4404, "not_found");
            return;
        }
        Session session = new Session();
        synchronized (platform) {
            try { session.account = platform.account(handshake.getFieldValue("Authorization"), false); }
            catch (PlatformStandIn.Refusal never) { session.account = null; }
        }
        if (session.account == null) {
            socket.close(4401, "unauthorized");
            return;
        }
        socket.setAttachment(session);
    }

    @Override public void onMessage(WebSocket socket, String message) {
        Session session = socket.getAttachment();
        if (session == null || session.closed) return;
        try {
            JSONObject event = new JSONObject(message);
            switch (event.optString("type")) {
                case "start": start(socket, session, event); break;
                case "input_audio_buffer.append": append(socket, session, event); break;
                case "input_audio_buffer.commit": commit(socket, session); break;
                case "speech_text_buffer.commit": speak(socket, session, event.optString("text")); break;
                case "response.cancel": cancel(socket, session); break;
                case "input_audio_mute.commit": session.turnBytes = 0; break;
                case "session.close": close(socket, session); break;
                default: error(socket, session, "unknown_event", false); break;
            }
        } catch (Exception e) {
            error(socket, session, "invalid_event", false);
        }
    }

    void start(WebSocket socket, Session session, JSONObject event) throws Exception {
        String callId = event.getString("call_id");
        synchronized (platform) {
            JSONObject call = PlatformStandIn.find(session.account.usage, callId);
            if (!call.getString("status").equals("open")) throw new IllegalStateException("call closed");
            JSONObject voice = null;
            for (JSONObject item : platform.voices(session.account)) {
                if (item.getString("id").equals(call.getString("voice_id"))) voice = item;
            }
            if (voice != null) session.tone = voice.optInt("tone", 300);
        }
        session.callId = callId;
        platform.say("realtime session for " + callId);
        send(socket, new JSONObject().put("type", "session.created").put("call_id", callId)
            .put("input_format", "pcm16le_16000_mono").put("output_format", "float32le_24000_mono"));
    }

    void append(WebSocket socket, Session session, JSONObject event) throws Exception {
        if (session.callId.isEmpty()) throw new IllegalStateException("no session");
        session.turnBytes += Base64.getDecoder().decode(event.getString("audio")).length;
        if (platform.secondsLeft(session.account, session.callId) <= 0) error(socket, session, "quota_exhausted", true);
    }

    /** A committed caller turn: its transcription, then a spoken reply. */
    void commit(WebSocket socket, Session session) throws Exception {
        String item = "item-" + (++session.turns);
        double seconds = session.turnBytes / 32_000.0;
        session.turnBytes = 0;
        send(socket, new JSONObject().put("type", "input_audio_buffer.committed").put("item_id", item));
        if (seconds <= 0) return;
        send(socket, new JSONObject().put("type", "conversation.item.input_audio_transcription.started").put("item_id", item));
        // The transcript holds no recognized words, only the turn's length, unlike a real
        // transcription, which carries what the caller said; the length is the appended bytes over
        // 32,000 per second of 16 kHz PCM16 audio, so 48,000 bytes give 1.5 seconds.
        String heard = String.format(Locale.ROOT, "（来电方说话约 %.1f 秒）", seconds);
        send(socket, new JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
            .put("item_id", item).put("transcript", heard));
        speak(socket, session, "我听到了，请问需要我转告机主什么？");
    }

    /** Speaks a text: the audio as a tone as long as the text, then the text itself. */
    void speak(WebSocket socket, Session session, String text) {
        String response = "resp-" + (++session.responses);
        session.speaker.execute(() -> {
            try {
                session.speaking = response;
                session.cancelled = false;
                send(socket, new JSONObject().put("type", "response.output_audio.started").put("response_id", response));
                float[] samples = PlatformStandIn.tone(session.tone, Math.max(600, Math.min(4_000, text.length() * 150)));
                for (int offset = 0; offset < samples.length && !session.cancelled && socket.isOpen(); offset += 2_400) {
                    int count = Math.min(2_400, samples.length - offset);
                    ByteBuffer chunk = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < count; i++) chunk.putFloat(samples[offset + i]);
                    send(socket, new JSONObject().put("type", "response.output_audio.delta").put("response_id", response)
                        .put("delta", Base64.getEncoder().encodeToString(chunk.array())));
                    // Replies are sent at twice the speed they play.
                    Thread.sleep(50);
                }
                if (session.cancelled) return;
                send(socket, new JSONObject().put("type", "response.output_text.delta").put("response_id", response).put("delta", text));
                send(socket, new JSONObject().put("type", "response.output_text.done").put("response_id", response).put("text", text));
                send(socket, new JSONObject().put("type", "response.done").put("response_id", response));
            } catch (Exception ignored) {
                // The socket closed while speaking.
            } finally {
                session.speaking = "";
            }
        });
    }

    void cancel(WebSocket socket, Session session) throws Exception {
        String response = session.speaking;
        session.cancelled = true;
        send(socket, new JSONObject().put("type", "response.canceled").put("response_id", response));
    }

    void error(WebSocket socket, Session session, String code, boolean fatal) {
        try {
            send(socket, new JSONObject().put("type", "error").put("error", new JSONObject().put("code", code)));
            if (fatal) close(socket, session);
        } catch (Exception ignored) {
            socket.close();
        }
    }

    void close(WebSocket socket, Session session) throws Exception {
        if (session.closed) return;
        session.closed = true;
        session.cancelled = true;
        session.speaker.shutdownNow();
        send(socket, new JSONObject().put("type", "session.closed").put("call_id", session.callId));
        socket.close(1000, "closed");
    }

    static void send(WebSocket socket, JSONObject event) {
        if (socket.isOpen()) socket.send(event.toString());
    }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Session session = socket.getAttachment();
        if (session != null) {
            session.closed = true;
            session.speaker.shutdownNow();
        }
    }

    @Override public void onError(WebSocket socket, Exception e) { }
}
