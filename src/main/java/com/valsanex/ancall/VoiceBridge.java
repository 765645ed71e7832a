/*
 * Connects a live phone call to a realtime voice service: run waits for the call, routes a 24 kHz
 * PCM16 AudioTrack to the telephony output and opens the WebSocket session through connect. Then
 * capture reads 16 kHz downlink audio, saves it as WAV and paces it out in 20 ms frames through
 * appendInput. Service events arrive in receive, which checks formats, queues reply audio in
 * pending and handles barge-in and cancellation. A separate thread running output drains pending
 * into the track and an optional assistant recording. The object's monitor guards the queue, the
 * track and the turn counters shared by the socket, capture and output threads. The first error
 * from any path is kept in failure and stops capture through check, and run's finally tears
 * everything down in a fixed order.
 */
package com.valsanex.ancall;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceBridge {
    /**
     * Marker written to the log once, when the service reports an exhausted quota.
     */
    static final String QUOTA_EXHAUSTED = "PLATFORM_QUOTA_EXHAUSTED";
    /**
     * 24000 samples/s × 2 bytes × 60 s = 2,880,000 bytes, so at most one minute of 24 kHz PCM16
     * reply audio can wait in pending.
     */
    static final int MAX_PENDING_BYTES = 24000 * 2 * 60;
    /**
     * Measured in milliseconds of uploaded audio (sentBytes / 32), not wall-clock time.
     */
    static final int REPLY_TIMEOUT_MS = 5_000;
    /**
     * Per-sample RMS level above which a 20 ms input frame counts as voice.
     */
    static final int INPUT_VOICE_RMS = 160;
    /**
     * Quiet time after speech that ends an input turn; at 20 ms per frame that is 60 quiet frames.
     */
    static final int INPUT_END_SILENCE_MS = 1_200;
    static {
        // Selects the no-op SLF4J provider when the class loads, so logging from the WebSocket
        // library is discarded.
        System.setProperty("slf4j.provider", "org.slf4j.nop.NOPServiceProvider");
    }

    WebSocketClient socket;
    PlatformClient platform;
    AudioTrack track;
    String platformCall = "";
    /**
     * Set once the service confirms the session with matching audio formats; connect polls it.
     */
    volatile boolean ready;
    /**
     * True while reply audio is being accepted or played; output clears it 300 ms after the queue
     * runs dry, and barge-in clears it at once.
     */
    volatile boolean playing;
    /**
     * Set first in run's finally, so socket close and error callbacks during teardown do not
     * record a failure.
     */
    volatile boolean closing;
    /**
     * Elapsed-realtime stamp when downlink capture starts; 0 before then, which archive reports as
     * ms 0 and which stops the assistant recording from writing.
     */
    volatile long recordingStarted;
    /**
     * Holds only the first error; later ones are dropped by compareAndSet.
     */
    final AtomicReference<Exception> failure = new AtomicReference<>();
    /**
     * PCM16 24 kHz buffers waiting to be played, consumed from the head by the output thread; the
     * head buffer's position marks how much of it has been written.
     */
    final ArrayDeque<ByteBuffer> pending = new ArrayDeque<>();
    /**
     * Unplayed bytes across pending, kept in step with it by enqueue, output and every clear.
     */
    int pendingBytes;
    long receivedBytes;
    volatile long outputBytes;
    long sentBytes;
    long droppedPackets;
    String currentResponse = "";
    /**
     * Key of the response whose generation was last asked to stop; late audio carrying this key or
     * no key is dropped while cancelPending holds.
     */
    String canceledResponse = "";
    volatile boolean outputRunning;
    boolean quotaEnded;
    volatile boolean cancelPending;
    boolean generationDone;
    /**
     * Response keys whose audio must be discarded; insertion order lets rememberInterrupted evict
     * the oldest beyond 16 entries.
     */
    final LinkedHashSet<String> interruptedResponses = new LinkedHashSet<>();
    /**
     * Voice heard while the assistant is silent, capped at 1000 ms; reaching 120 ms starts the
     * reply timer.
     */
    int unansweredVoiceMs;
    int inputVoiceMs;
    int inputQuietMs;
    volatile boolean ended;
    PrintWriter transcript;
    long transcriptBytes;
    boolean transcriptLimited;
    RandomAccessFile assistantRecording;
    boolean recordingFailed;
    /**
     * Audio position in ms at which a reply became due; -1 means none is awaited.
     */
    long awaitingReplyAt = -1;
    /**
     * Audio position in ms at which the retry prompt was sent; -1 means no recovery is in
     * progress.
     */
    long recoveryAt = -1;
    int recoveries;

    static void log(String event) { AudioBridge.log(event); }

    void send(JSONObject event) {
        socket.send(event.toString());
    }

    void fail(String message) {
        // Wraps the message in an IOException, kept only when no earlier failure exists.
        failure.compareAndSet(null, new IOException(message));
    }

    /**
     * On the first quota_exhausted code, ends the session and silences playback by clearing the
     * queue and flushing the track; every code, quota or not, is then recorded as a failure with
     * the client's message.
     */
    synchronized void platformFailure(String code) {
        if ("quota_exhausted".equals(code) && !quotaEnded) {
            quotaEnded = true;
            ended = true;
            outputRunning = false;
            pending.clear();
            pendingBytes = 0;
            log(QUOTA_EXHAUSTED);
            if (track != null) {
                track.pause();
                track.flush();
            }
        }
        fail(PlatformClient.message(code));
    }

    void check() throws Exception {
        // Rethrows the stored failure so the capture and connect loops stop on errors raised on
        // other threads.
        if (failure.get() != null) throw failure.get();
    }

    synchronized void inputTurnHandled() {
        // Resets the turn detector once a turn has been committed, recognized or answered.
        inputQuietMs = 0;
        inputVoiceMs = 0;
    }

    synchronized void appendInput(byte[] pcm) throws JSONException {
        // 640 bytes = 320 samples of 16 kHz PCM16 = 20 ms; the ms arithmetic below and the energy
        // threshold both rely on this size.
        if (pcm.length != 640) {
            throw new IllegalArgumentException("输入必须为 20ms PCM16 帧");
        }
        send(VoiceProtocol.event("input_audio_buffer.append")
            .put("audio", Base64.encodeToString(pcm, Base64.NO_WRAP)));
        // sentBytes / 32 converts uploaded bytes to ms, because 16 kHz × 2 bytes is 32 bytes per
        // ms.
        sentBytes += pcm.length;
        long energy = 0;
        for (int offset = 0; offset < pcm.length; offset += 2) {
            // Rebuilds a signed little-endian 16-bit sample; the low byte is masked, the high byte
            // keeps its sign.
            int sample = (short) ((pcm[offset] & 255) | (pcm[offset + 1] << 8));
            energy += sample * (long) sample;
        }
        // Compares total energy with RMS² × 320 samples instead of taking a square root: 160 × 160
        // × 320 = 8,192,000.
        if (energy >= (long) INPUT_VOICE_RMS * INPUT_VOICE_RMS * 320) {
            inputVoiceMs = Math.min(1000, inputVoiceMs + 20);
            inputQuietMs = 0;
            if (!playing) {
                unansweredVoiceMs = Math.min(1000, unansweredVoiceMs + 20);
                // After 6 voiced frames (120 ms) with no reply playing, each further voiced frame
                // moves the reply deadline to the current position.
                if (unansweredVoiceMs >= 120) awaitingReplyAt = sentBytes / 32L;
            }
        } else {
            inputQuietMs = Math.min(INPUT_END_SILENCE_MS, inputQuietMs + 20);
            // inputQuietMs is capped at 1200, so once reached this branch runs again on every
            // quiet frame until the counters are reset.
            if (inputQuietMs == INPUT_END_SILENCE_MS) {
                // A real utterance is committed only when the assistant is silent; while it plays,
                // the counters are kept and the commit is retried on later quiet frames.
                if (inputVoiceMs >= 120 && !playing) {
                    send(VoiceProtocol.event("input_audio_buffer.commit"));
                    log("对方语音停顿兜底：提交本轮输入，音频位置=" + (sentBytes / 32L) + "ms");
                    inputTurnHandled();
                } else if (inputVoiceMs < 120) {
                    inputTurnHandled();
                }
                // Short voice blips under 120 ms are forgotten at the end of a silence, so they
                // cannot add up across pauses.
                if (unansweredVoiceMs < 120) unansweredVoiceMs = 0;
            }
        }
        checkReplyTimeout();
    }

    /**
     * Timing runs on uploaded audio. Example: a reply becomes due at 10,000 ms; at 15,000 ms with
     * nothing playing, the current response is dropped, the queue flushed, a cancel and a spoken
     * retry prompt sent. If no audio arrives by 20,000 ms the call fails.
     */
    synchronized void checkReplyTimeout() throws JSONException {
        long audioMs = sentBytes / 32L;
        if (recoveryAt >= 0) {
            if (audioMs - recoveryAt >= REPLY_TIMEOUT_MS) {
                fail("AI 恢复提示也未返回音频，请人工接管");
            }
            // While a recovery is in progress, new reply deadlines are ignored; only
            // replyAudioReceived ends the recovery.
            return;
        }
        if (awaitingReplyAt < 0 || audioMs - awaitingReplyAt < REPLY_TIMEOUT_MS
            || playing) {
            return;
        }
        recoveries++;
        recoveryAt = audioMs;
        awaitingReplyAt = -1;
        unansweredVoiceMs = 0;
        rememberInterrupted(currentResponse);
        flush();
        // The cancel below is not tracked as pending, so audio for the retry prompt is not
        // filtered as canceled.
        cancelPending = false;
        send(VoiceProtocol.event("response.cancel"));
        send(VoiceProtocol.event("speech_text_buffer.commit")
            .put("text", "刚才那句没听清，请再说一遍。"));
        log("AI 连续 5 秒未应答：重置本轮并请求重说提示，次数=" + recoveries
            + "，音频位置=" + audioMs + "ms");
    }

    /**
     * Runs on the first non-empty reply audio and clears both the reply timer and any recovery in
     * progress.
     */
    void replyAudioReceived() {
        if (recoveryAt >= 0) log("AI 恢复提示/回复音频已返回");
        recoveryAt = -1;
        awaitingReplyAt = -1;
        unansweredVoiceMs = 0;
    }

    /**
     * Drops queued reply audio and empties the track's buffer; play restarts the track so output
     * can keep writing.
     */
    synchronized void flush() {
        pending.clear();
        pendingBytes = 0;
        if (track != null) {
            track.pause();
            track.flush();
            track.play();
        }
    }

    synchronized boolean enqueue(byte[] pcm) throws IOException {
        // Reply PCM16 must hold whole 2-byte samples.
        if ((pcm.length & 1) != 0) {
            throw new IOException("模型返回不完整 PCM 帧");
        }
        // Written as a subtraction so the check cannot overflow; returning false tells receive to
        // cancel the current response.
        if (pcm.length > MAX_PENDING_BYTES - pendingBytes) {
            return false;
        }
        if (pcm.length > 0) {
            pending.add(ByteBuffer.wrap(pcm));
            pendingBytes += pcm.length;
            receivedBytes += pcm.length;
        }
        return true;
    }

    /**
     * Keys audio events by response_id, else question_id, with a prefix so the two id spaces
     * cannot collide; returns empty when neither is present.
     */
    static String responseKey(JSONObject event) {
        String responseId = event.optString("response_id");
        if (!responseId.isEmpty()) return "r:" + responseId;
        String questionId = event.optString("question_id");
        return questionId.isEmpty() ? "" : "q:" + questionId;
    }

    /**
     * Logs the interruption to the transcript even for an empty key, but only non-empty keys go
     * into the drop set.
     */
    void rememberInterrupted(String id) {
        try {
            archive(new JSONObject().put("type", "capture.interrupted")
                .put("key", id));
        } catch (JSONException ignored) {
        }
        if (id.isEmpty()) return;
        interruptedResponses.add(id);
        if (interruptedResponses.size() > 16) {
            interruptedResponses.remove(interruptedResponses.iterator().next());
        }
    }

    /**
     * Decides whether an audio event may play. Audio from interrupted responses is dropped. While
     * a cancel is pending, deltas with no key or the canceled key are dropped too. A start event
     * or a new non-empty key becomes the current response and clears the cancel and done flags.
     */
    boolean acceptAudio(JSONObject event, boolean commitStarted) {
        String id = responseKey(event);
        if (interruptedResponses.contains(id)) {
            droppedPackets++;
            return false;
        }
        if (cancelPending && !commitStarted
            && (id.isEmpty() || id.equals(canceledResponse))) {
            droppedPackets++;
            return false;
        }
        if (commitStarted || (!id.isEmpty() && !id.equals(currentResponse))) {
            currentResponse = id;
            cancelPending = false;
            generationDone = false;
        }
        return true;
    }

    /**
     * Runs on the socket thread and holds the monitor, so the queue and turn state never change
     * halfway through an output write.
     */
    synchronized void receive(String text) {
        if (ended) return;
        try {
            // Matches the 2,000,000 frame-size limit given to Draft_6455 in connect.
            if (text.length() > 2_000_000) {
                throw new IOException("模型消息过大");
            }
            JSONObject event = new JSONObject(text);
            String type = event.optString("type");
            // Archived before dispatch, so transcript lines are kept even for events that then
            // fail.
            archive(event);
            switch (type) {
                case "session.created":
                    String inputFormat = event.optString("input_format");
                    String outputFormat = event.optString("output_format");
                    // Input must match the 16 kHz PCM16 frames from capture and output the float32
                    // stream that outputPcm16 turns into PCM16 for the 24 kHz track.
                    if (!inputFormat.equals("pcm16le_16000_mono")
                        || !outputFormat.equals("float32le_24000_mono")) {
                        throw new IOException("平台音频格式不匹配");
                    }
                    ready = true;
                    log("VOICE_SESSION_OK：实时会话已创建");
                    break;
                case "session.closed":
                    ended = true;
                    break;
                case "response.output_audio.started":
                    if (acceptAudio(event, true)) {
                        inputTurnHandled();
                        playing = true;
                        log("AI 新一轮语音开始");
                    }
                    break;
                case "response.output_audio.delta":
                    if (acceptAudio(event, false)) {
                        byte[] pcm = VoiceProtocol.outputPcm16(
                            Base64.decode(event.getString("delta"), Base64.DEFAULT));
                        // Empty deltas neither reset the reply timer nor mark the assistant as
                        // playing.
                        if (pcm.length > 0) {
                            replyAudioReceived();
                            playing = true;
                            // When 60 s of audio is already queued, the current response is
                            // stopped and its later audio dropped; what is queued still plays.
                            if (!enqueue(pcm)) {
                                canceledResponse = currentResponse;
                                rememberInterrupted(currentResponse);
                                cancelPending = true;
                                send(VoiceProtocol.event("response.cancel"));
                                log("待播语音达到 60 秒上限，停止本轮生成；通话继续，可随时插话");
                            }
                        }
                    }
                    break;
                case "response.done":
                    generationDone = true;
                    break;
                case "conversation.item.input_audio_transcription.started":
                    // Recognition progress counts as activity: the reply deadline moves to the
                    // current position.
                    awaitingReplyAt = sentBytes / 32L;
                    log("收到对方语音识别开始，音频位置=" + (sentBytes / 32L) + "ms");
                    // Barge-in: queued audio is cleared and the response added to the drop set.
                    if (playing) {
                        canceledResponse = currentResponse;
                        rememberInterrupted(currentResponse);
                        flush();
                        playing = false;
                        // A cancel goes out only if generation is still running and no cancel is
                        // already pending. Example: generationDone false, cancelPending false
                        // sends one cancel and leaves cancelPending true; generationDone true
                        // sends nothing.
                        boolean sendCancel = !generationDone && !cancelPending;
                        cancelPending = cancelPending || !generationDone;
                        if (sendCancel) send(VoiceProtocol.event("response.cancel"));
                        log("对方插话：清除本轮待播语音"
                            + (cancelPending ? "，请求停止生成" : "；本轮已生成完毕"));
                    }
                    break;
                case "conversation.item.input_audio_transcription.delta":
                    awaitingReplyAt = sentBytes / 32L;
                    break;
                case "conversation.item.input_audio_transcription.completed":
                    inputTurnHandled();
                    awaitingReplyAt = sentBytes / 32L;
                    log("收到对方语音识别结果");
                    break;
                case "input_audio_buffer.committed":
                    log("收到输入提交确认，音频位置=" + (sentBytes / 32L) + "ms");
                    break;
                case "response.canceled":
                    // Only the pending flag is cleared; the drop set still filters the canceled
                    // response, so audio from later turns plays.
                    cancelPending = false;
                    log("收到打断确认；不清除后续轮次语音");
                    break;
                case "conversation.item.input_audio_transcription.failed":
                case "error":
                    // Events without an error object are reported as upstream_error.
                    JSONObject error = event.optJSONObject("error");
                    platformFailure(error == null
                        ? "upstream_error" : error.optString("code"));
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // I/O problems keep their message; anything else is reduced to its class name.
            fail(e.getMessage());
        } catch (Exception e) {
            fail("处理平台事件失败：" + e.getClass().getSimpleName());
        }
    }

    /**
     * Creates the service call over HTTP, then opens the realtime socket and waits up to 15 s for
     * session.created. It returns without ready set if the call ends or is canceled, and throws on
     * failure or timeout; probeOnly skips the in-call checks.
     */
    void connect(JSONObject config, boolean probeOnly) throws Exception {
        platform = new PlatformClient(config);
        if (!probeOnly
            && (AudioBridge.canceled() || !AudioBridge.inCall())) {
            return;
        }
        String voiceId = config.optString("voice_id", VoiceProtocol.DEFAULT_VOICE);
        // A fresh random UUID is passed as the third argument with the call request.
        JSONObject call = platform.post("/calls",
            new JSONObject().put("voice_id", voiceId),
            UUID.randomUUID().toString());
        platformCall = call.getString("call_id");
        log(ProtectionRecord.SESSION + new JSONObject()
            .put("call_id", platformCall)
            .put("user_id", config.optString("user_id")));
        // The start message is built before the socket opens so that onOpen only has to send it.
        JSONObject start = VoiceProtocol.start(platformCall, config);
        // Rechecks the call after the HTTP round trip so no socket is opened for a call that ended
        // meanwhile.
        if (!probeOnly
            && (AudioBridge.canceled() || !AudioBridge.inCall())) {
            return;
        }
        socket = new WebSocketClient(URI.create("wss://api.realtime.example/app/v1/realtime"),
            new Draft_6455(Collections.emptyList(), 2_000_000),
            Collections.singletonMap("Authorization",
                "Bearer " + platform.token), 10_000) {
            @Override
            protected void onSetSSLParameters(SSLParameters params) {
                // 启用主机名验证，避免只验证证书链不验证名称。
                params.setEndpointIdentificationAlgorithm("HTTPS");
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                if (closing || AudioBridge.canceled()
                    || (!probeOnly && !AudioBridge.inCall())) {
                    close();
                    return;
                }
                // The session starts only after the start message; receive then waits for
                // session.created.
                send(start.toString());
            }
            @Override
            public void onMessage(String message) {
                receive(message);
            }
            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A close after session.closed or during teardown is normal; any other close fails
                // the call.
                if (!closing && !ended) {
                    fail("平台实时连接断开，code=" + code);
                }
                ended = true;
            }
            @Override
            public void onError(Exception e) {
                if (!closing) fail("平台连接失败：" + e.getClass().getSimpleName());
            }
        };
        socket.setTcpNoDelay(true);
        // Ping-based detection of a dead connection after 20 s.
        socket.setConnectionLostTimeout(20);
        socket.connect();
        long deadline = SystemClock.elapsedRealtime() + 15_000;
        while (!ready && !AudioBridge.canceled()
            && (probeOnly || AudioBridge.inCall())) {
            // Errors raised by the socket callbacks surface here rather than after the full 15 s
            // timeout.
            check();
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new IOException("平台连接/创建会话超时");
            }
            Thread.sleep(25);
        }
        // Also catches a failure that arrived on the last poll, before ready was seen.
        check();
    }

    /**
     * Builds a 24 kHz mono PCM16 streaming track tagged as voice communication, with at least 7680
     * bytes (160 ms) of buffer, bound to the given output device; it is released before an error
     * is thrown.
     */
    static AudioTrack makeTrack(AudioDeviceInfo out) throws IOException {
        int min = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IOException("不支持 24k PCM 播放");
        AudioTrack created = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(24_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(Math.max(min, 3_840 * 2))
            .build();
        if (created.getState() != AudioTrack.STATE_INITIALIZED || !created.setPreferredDevice(out)) {
            created.release();
            throw new IOException("实时电话上行初始化失败");
        }
        return created;
    }

    /**
     * Runs on the voice-output thread until outputRunning clears or the call ends; any error goes
     * into failure, where capture's check picks it up.
     */
    void output(AudioDeviceInfo out) {
        byte[] idle = new byte[960];
        long lastMs = SystemClock.elapsedRealtime();
        try {
            while (outputRunning && AudioBridge.inCall() && !AudioBridge.canceled()) {
                synchronized (VoiceBridge.this) {
                    // The route is checked on every pass; if the telephony output is lost, the
                    // track is muted before failing.
                    AudioDeviceInfo routed = track.getRoutedDevice();
                    if (routed == null || routed.getId() != out.getId()) {
                        track.setVolume(0f);
                        throw new IOException("实时电话上行路由丢失");
                    }
                    ByteBuffer frame = pending.peek();
                    // Writes at most 960 bytes (20 ms at 24 kHz) per pass; with nothing queued it
                    // writes 20 ms of silence to keep the track fed. Non-blocking writes may
                    // accept fewer bytes.
                    int written = frame == null
                        ? track.write(idle, 0, idle.length, AudioTrack.WRITE_NON_BLOCKING)
                        : track.write(frame.array(), frame.position(), Math.min(frame.remaining(), 960),
                            AudioTrack.WRITE_NON_BLOCKING);
                    if (written < 0) {
                        throw new IOException("AudioTrack.write=" + written);
                    }
                    // Only bytes the track accepted are recorded and removed from the queue; the
                    // head buffer's position moves by written, and it is dropped once empty.
                    if (frame != null && written > 0) {
                        if (assistantRecording != null && recordingStarted > 0
                            && !recordingFailed) {
                            try {
                                // Assistant audio goes in with its offset from the start of
                                // capture; one failed write disables further recording without
                                // stopping the call.
                                ConversationAudio.append(assistantRecording,
                                    frame.array(), frame.position(), written,
                                    SystemClock.elapsedRealtime() - recordingStarted);
                            } catch (IOException ignored) {
                                recordingFailed = true;
                                log("部分录音保存失败，语音接听继续");
                            }
                        }
                        outputBytes += written;
                        lastMs = SystemClock.elapsedRealtime();
                        frame.position(frame.position() + written);
                        pendingBytes -= written;
                        if (!frame.hasRemaining()) pending.remove();
                    }
                    // Playback counts as finished only after 300 ms with an empty queue, which
                    // bridges short gaps between deltas.
                    if (pending.isEmpty() && SystemClock.elapsedRealtime() - lastMs > 300) {
                        playing = false;
                    }
                }
                // Sleeps outside the lock so receive and capture can take the monitor between
                // writes.
                Thread.sleep(2);
            }
        } catch (Exception e) {
            failure.compareAndSet(null, e);
        }
    }

    /**
     * Reads the UTF-8 JSON config, sets up routing, the session and capture, and blocks in capture
     * until the call ends or fails. probeOnly only checks that the session can be created.
     */
    void run(String configPath, String outPath, boolean probeOnly) throws Exception {
        JSONObject config = new JSONObject(new String(
            Files.readAllBytes(new File(configPath).toPath()), "UTF-8"));
        AudioRecord record = null;
        Thread outputThread = null;
        try {
            File transcriptFile = new File(outPath + ".jsonl");
            // The transcript and assistant recording are opened only when the transcript file
            // already exists and this is not a probe; both are truncated.
            if (!probeOnly && transcriptFile.isFile()) try {
                transcript = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(transcriptFile), "UTF-8"), true);
                assistantRecording = new RandomAccessFile(outPath + ".assistant", "rw");
                assistantRecording.setLength(0);
                // Writes a placeholder WAV header for a 24 kHz file, with zero length.
                assistantRecording.write(Wav.header(0, 24_000));
            } catch (IOException fallback) {
                recordingFailed = true;
                log("录音保存不可用，语音接听继续");
            }
            AudioDeviceInfo out = AudioBridge.telephony(AudioManager.GET_DEVICES_OUTPUTS);
            track = makeTrack(out);
            log("24k PCM 电话上行接口初始化成功；语音服务 float32 转 PCM16；实际路由须在通话中确认");
            if (!probeOnly) {
                long deadline = SystemClock.elapsedRealtime() + 15_000;
                while (!AudioBridge.inCall() && !AudioBridge.canceled() && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(50);
                }
                if (AudioBridge.canceled()) return;
                if (!AudioBridge.inCall()) throw new IOException("等待通话音频超时");
                // Plays the track muted while it is primed, so nothing reaches the call before the
                // route is confirmed.
                track.setVolume(0f);
                track.play();
                byte[] primer = new byte[960];
                long routeDeadline = SystemClock.elapsedRealtime() + 3_000;
                AudioDeviceInfo routed = null;
                while (!AudioBridge.canceled() && AudioBridge.inCall()
                    && SystemClock.elapsedRealtime() < routeDeadline) {
                    // 静音写入空帧，直到确认路由到电话上行。
                    track.write(primer, 0, primer.length, AudioTrack.WRITE_NON_BLOCKING);
                    routed = track.getRoutedDevice();
                    if (routed != null && routed.getId() == out.getId()) break;
                    Thread.sleep(20);
                }
                // If the call ends or is canceled while routing, run returns quietly instead of
                // failing.
                if (AudioBridge.canceled()) return;
                if (!AudioBridge.inCall()) return;
                if (routed == null || routed.getId() != out.getId()) {
                    throw new IOException("实时 AudioTrack 未路由到电话上行");
                }
                // Volume is restored only after the route is confirmed, and output then starts
                // before the session, so silence is already flowing when reply audio arrives.
                track.setVolume(1f);
                log("REALTIME_ROUTE_OK：电话上行 id=" + routed.getId());
                outputRunning = true;
                outputThread = new Thread(() -> output(out), "voice-output");
                outputThread.start();
            }
            connect(config, probeOnly);
            // A return without ready means connect stopped because the call ended or was canceled.
            if (!ready || AudioBridge.canceled() || (!probeOnly && !AudioBridge.inCall())) return;
            if (probeOnly) {
                // A probe sends only a mute event and returns; no downlink is captured.
                send(VoiceProtocol.event("input_audio_mute.commit"));
                log("VOICE_PROBE_OK：鉴权及会话参数通过，尚未进行电话双向听感验证");
                return;
            }
            int min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IOException("不支持 16k 下行采集");
            // Captures the far end's voice at 16 kHz with at least 6400 bytes (200 ms) of buffer,
            // or twice the minimum if larger.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_DOWNLINK, 16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 640 * 10));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("下行采集初始化失败");
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("下行采集未启动");
            }
            // Sets time zero for transcript timestamps and assistant recording offsets.
            recordingStarted = SystemClock.elapsedRealtime();
            String opening = config.optString("opening", VoiceProtocol.GREETING).trim();
            // The opening line is sent as text right after capture starts, so the greeting is
            // spoken before the caller's audio is uploaded.
            send(VoiceProtocol.event("speech_text_buffer.commit")
                .put("text", opening));
            log("实时双向语音运行中，同时保存电话下行 WAV");
            capture(record, outPath);
        } catch (PlatformClient.Problem problem) {
            // Records a platform error code as a failure, and possibly the quota end, before
            // rethrowing it.
            platformFailure(problem.code);
            throw problem;
        } finally {
            closing = true;
            outputRunning = false;
            if (record != null) try { record.stop(); } catch (RuntimeException ignored) { }
            synchronized (VoiceBridge.this) {
                // Reply audio still queued at teardown is marked interrupted in the transcript.
                if (pendingBytes > 0) rememberInterrupted(currentResponse);
                if (track != null) {
                    track.pause();
                    track.flush();
                }
                pending.clear();
                pendingBytes = 0;
            }
            if (socket != null) {
                try { if (socket.isOpen()) send(VoiceProtocol.event("session.close")); } catch (Exception ignored) { }
                // Gives the service up to 500 ms to confirm session.close, which sets ended,
                // before the socket is closed.
                long deadline = SystemClock.elapsedRealtime() + 500;
                while (socket.isOpen() && !ended && SystemClock.elapsedRealtime() < deadline) Thread.sleep(20);
                socket.close();
                if (socket.getSocket() != null) try { socket.getSocket().close(); } catch (IOException ignored) { }
            }
            // Ends the service call only if one was created.
            if (platform != null && !platformCall.isEmpty()) platform.stop(platformCall);
            if (record != null) record.release();
            // Waits up to 2 s for the output thread before its track is released below.
            if (outputThread != null) outputThread.join(2_000);
            synchronized (VoiceBridge.this) {
                if (track != null) {
                    track.release();
                    track = null;
                }
                pending.clear();
                if (assistantRecording != null) {
                    try { assistantRecording.close(); } catch (IOException ignored) { }
                }
                assistantRecording = null;
                if (transcript != null) {
                    // The final transcript record is written even when the size cap has been
                    // reached.
                    archive(new JSONObject().put("type", "capture.finished"));
                    transcript.close();
                    transcript = null;
                }
            }
            log("实时会话结束：发送 PCM=" + sentBytes + " 字节，收到 PCM=" + receivedBytes
                + " 字节，写入上行=" + outputBytes + " 字节，丢弃旧包=" + droppedPackets);
        }
    }

    /**
     * Appends recognition, text and capture.* events to the transcript as JSON lines with ms since
     * capture began; other types and a closed transcript are ignored. Any write error sets
     * recordingFailed.
     */
    void archive(JSONObject event) {
        if (transcript == null) return;
        try {
            String type = event.optString("type");
            boolean relevant = type.startsWith("conversation.item.input_audio_transcription.")
                || type.startsWith("response.output_text.")
                || type.startsWith("capture.");
            if (!relevant) return;
            JSONObject record = new JSONObject().put("type", type).put("ms",
                recordingStarted == 0 ? 0
                    : Math.max(0, SystemClock.elapsedRealtime() - recordingStarted));
            // The listed keys are copied as strings when present; everything else in the event is
            // dropped.
            for (String key : new String[] {"item_id", "response_id", "question_id", "delta",
                "transcript", "text", "key"}) {
                if (event.has(key)) record.put(key, event.optString(key));
            }
            if (type.equals("capture.finished")) {
                record.put("audio_failed", recordingFailed)
                    .put("limited", transcriptLimited)
                    .put("complete", failure.get() == null);
            }
            String encoded = record.toString();
            // Counts UTF-8 bytes plus the newline from println. Once the total would pass
            // 7,900,000 bytes, later lines are skipped and the file is marked limited.
            int bytes = encoded.getBytes("UTF-8").length + 1;
            if (transcriptBytes + bytes > 7_900_000 && !type.equals("capture.finished")) {
                transcriptLimited = true;
                return;
            }
            transcript.println(encoded);
            transcriptBytes += bytes;
            if (transcript.checkError()) recordingFailed = true;
        } catch (Exception ignored) {
            recordingFailed = true;
        }
    }

    /**
     * Reads downlink audio into a WAV file at the given path and uploads it in 20 ms frames at
     * real-time pace. It stops when the call ends, or throws on a stored failure, a closed
     * session, stalled reads or upload lag.
     */
    void capture(AudioRecord record, String out) throws Exception {
        byte[] buffer = new byte[640];
        long captureStarted = SystemClock.elapsedRealtime();
        long lastLog = captureStarted;
        int total = 0;
        int peak = 0;
        int fill = 0;
        long nextFrame = 0;
        long backlogStarted = 0;
        long lastProgress = captureStarted;
        try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
            file.setLength(0);
            // A zero-length header is written first and rewritten with the real size in the
            // finally block.
            file.write(Wav.header(0, 16_000));
            try {
                while (AudioBridge.inCall() && !AudioBridge.canceled()) {
                    check();
                    if (ended) throw new IOException("平台会话已结束");
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastLog >= 5_000) {
                        synchronized (VoiceBridge.this) {
                            log("音频进度：上传=" + sentBytes + " 接收=" + receivedBytes
                                + " 写入上行=" + outputBytes + " 排队=" + pendingBytes
                                + " 等待打断确认=" + cancelPending);
                            lastLog = now;
                        }
                    }
                    // Fails if the socket has kept unsent data for over 1 s, so stale call audio
                    // is not sent late.
                    if (socket.hasBufferedData()) {
                        if (backlogStarted == 0) backlogStarted = now;
                        if (now - backlogStarted > 1_000) {
                            throw new IOException("上传持续阻塞，停止以免发送过期通话");
                        }
                    } else backlogStarted = 0;
                    // Non-blocking reads fill the buffer from offset fill, so short reads build up
                    // to a full 640-byte frame.
                    int read = record.read(buffer, fill, buffer.length - fill, AudioRecord.READ_NON_BLOCKING);
                    if (read < 0 || (read & 1) != 0) throw new IOException("下行读取失败：" + read);
                    if (read == 0) {
                        // lastProgress moves only on non-empty reads, so 3 s without downlink data
                        // fails the call.
                        if (now - lastProgress > 3_000) throw new IOException("下行连续 3 秒无数据");
                        Thread.sleep(2);
                        continue;
                    }
                    // Raw audio reaches the WAV file as it is read, before the frame is full.
                    file.write(buffer, fill, read);
                    total += read;
                    for (int i = fill; i < fill + read; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((buffer[i] & 255) | (buffer[i + 1] << 8))));
                    }
                    fill += read;
                    if (fill == buffer.length) {
                        // The send schedule starts with the first full frame and then advances 20
                        // ms per frame.
                        if (nextFrame == 0) nextFrame = SystemClock.elapsedRealtime();
                        // Example: frames due at 0, 20 and 40 ms, with the fourth frame ready at
                        // 270 ms; it is 210 ms late against its 60 ms slot, so capture fails
                        // instead of building a backlog.
                        if (SystemClock.elapsedRealtime() - nextFrame > 200) {
                            throw new IOException("音频发送落后超过 200ms，停止以免积压");
                        }
                        long wait = nextFrame - SystemClock.elapsedRealtime();
                        // Bursts from AudioRecord are spread out by sleeping until the frame's
                        // scheduled time.
                        if (wait > 0) Thread.sleep(wait);
                        if (AudioBridge.canceled() || !AudioBridge.inCall()) break;
                        appendInput(buffer);
                        nextFrame += 20;
                        fill = 0;
                    }
                    // total is an int; capture stops well before it can overflow the WAV header's
                    // size.
                    if (total > Integer.MAX_VALUE - 100_000) throw new IOException("录音达到 WAV 大小上限");
                    lastProgress = now;
                }
            } finally {
                // The header is rewritten with the bytes actually captured and synced to disk,
                // even when capture ends with an error.
                file.seek(0);
                file.write(Wav.header(total, 16_000));
                file.getFD().sync();
                log("WAV_SAVED bytes=" + total + " peak=" + peak
                    + (peak == 0 ? "（全静音）" : "（需远端与录音听感核对）"));
            }
        }
    }
}
