/*
 * Runs as a standalone process that plays an audio file into the telephony uplink during a live
 * call and, where the platform allows, records the call's downlink to a 16 kHz mono 16-bit WAV
 * file. main obtains a system Context by reflecting into ActivityThread, fills the shared static
 * managers and the stop file, then dispatches on the optional fifth argument to VoiceBridge, probe
 * or run. run prepares a silent player aimed at the telephony output device, waits for the call,
 * starts the downlink capture thread, and makes playback audible only once the reported route
 * matches that device. The volatile recording flag, the stop file and the call mode together
 * decide when the capture loop ends.
 */
package com.valsanex.ancall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class AudioBridge {
    static AudioManager audio;
    static TelecomManager telecom;
    static TelephonyManager phone;
    /**
     * The file's existence is the cancel signal; it is only checked, never created or deleted
     * here.
     */
    static File stop;
    /**
     * Written by the thread inside run and read by the capture thread; it is cleared in run's
     * finally so the capture loop exits before the recorder is stopped.
     */
    static volatile boolean recording;

    static boolean inCall() { return audio.getMode() == AudioManager.MODE_IN_CALL; }
    static boolean canceled() { return stop.exists(); }

    /**
     * Flushes after every line so each message is visible on stdout as soon as it is logged.
     */
    static void log(String message) {
        System.out.println("CB " + message);
        System.out.flush();
    }

    public static void main(String[] args) {
        // Stays 1 unless the selected mode returns without throwing; any Throwable is logged with
        // its stack trace, and the explicit exit ends the process with this code.
        int code = 1;
        try {
            Looper.prepareMainLooper();
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("systemMain").invoke(null);
            Context context = (Context) activityThread.getMethod("getSystemContext").invoke(thread);
            audio = context.getSystemService(AudioManager.class);
            telecom = context.getSystemService(TelecomManager.class);
            phone = context.getSystemService(TelephonyManager.class);
            // Checked up front so the process fails before touching any audio device when the
            // permission is missing.
            if (context.checkSelfPermission(Manifest.permission.MODIFY_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Root 进程没有接听电话权限");
            stop = new File(args[2]);
            // Any fifth argument starting with "voice" goes to VoiceBridge, with the flag true
            // only for exactly "voice-probe"; "probe" runs the dry check; otherwise args[3] is
            // parsed as the mute-microphone switch.
            if (args.length > 4 && args[4].startsWith("voice"))
                new VoiceBridge().run(args[0], args[1], args[4].equals("voice-probe"));
            else if (args.length > 4 && args[4].equals("probe")) probe(args[0]);
            else run(args[0], args[1], Boolean.parseBoolean(args[3]));
            code = 0;
        } catch (Throwable t) {
            log("失败：" + t);
            t.printStackTrace(System.out);
        }
        System.exit(code);
    }

    /**
     * Returns the first device of type TYPE_TELEPHONY among those selected by flag, so with
     * GET_DEVICES_OUTPUTS it is the uplink sink; it throws instead of returning null when none is
     * present.
     */
    static AudioDeviceInfo telephony(int flag) {
        for (AudioDeviceInfo d : audio.getDevices(flag))
            if (d.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                log("电话" + (d.isSink() ? "上行" : "输入") + "设备：id=" + d.getId());
                return d;
            }
        throw new IllegalStateException("系统没有暴露电话音频设备");
    }

    static MediaPlayer player(String path, AudioDeviceInfo info) throws Exception {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            try (FileInputStream stream = new FileInputStream(path)) { player.setDataSource(stream.getFD()); }
            // Preparation runs synchronously through the private _prepare; Android 14 and later
            // only have _prepare(Parcel), so there the public prepare is used. If it fails, the
            // catch below releases the player.
            try {
                Method prepare = MediaPlayer.class.getDeclaredMethod("_prepare");
                prepare.setAccessible(true); prepare.invoke(player);
            } catch (NoSuchMethodException newer) { player.prepare(); }
            // The preferred device must be accepted here, because run later treats any route other
            // than this device's id as a failure.
            if (!player.setPreferredDevice(info)) throw new IllegalStateException("拒绝指定电话上行");
            // The player starts muted so that nothing is heard until run confirms the actual
            // route.
            player.setVolume(0f, 0f);
            log("MP3 准备完成，时长 " + player.getDuration() + " ms；目标 Telephony TX id=" + info.getId());
            return player;
        } catch (Exception e) { player.release(); throw e; }
    }

    /**
     * Checks decoding, device visibility and device acceptance without playing or recording
     * anything; the prepared player is released immediately.
     */
    static void probe(String musicPath) throws Exception {
        log("PROBE uid=" + Process.myUid() + " audioMode=" + audio.getMode());
        log("接听权限检查通过；电话状态=" + phone.getCallState());
        AudioDeviceInfo output = telephony(AudioManager.GET_DEVICES_OUTPUTS);
        telephony(AudioManager.GET_DEVICES_INPUTS);
        player(musicPath, output).release();
        log("PROBE_OK：文件可解码、电话设备可见、目标设备设置接受。没有播放或采集，实际路由尚未验证。");
    }

    static void run(String musicPath, String outPath, boolean muteMicrophone) throws Exception {
        AudioDeviceInfo output = telephony(AudioManager.GET_DEVICES_OUTPUTS);
        boolean oldMicMuted = audio.isMicrophoneMute();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AudioRecord record = null;
        Thread capture = null;
        MediaPlayer player = null;
        boolean changedMicMute = false;
        try {
            player = player(musicPath, output);
            log("等待已分流的通话音频就绪（最多 15 秒）。");
            // Polls every 100 ms for up to 15 s; cancel is tested first after the loop so a cancel
            // always wins over a timeout.
            long deadline = SystemClock.elapsedRealtime() + 15000;
            while (!inCall() && !canceled() && SystemClock.elapsedRealtime() < deadline)
                Thread.sleep(100);
            if (canceled()) { log("已取消"); return; }
            if (!inCall()) throw new IOException("等待通话超时");
            log("检测到已接通的电话，3 秒后播放。");
            // Cancel or hang-up during the countdown ends the test normally.
            for (int i = 0; i < 30; i++) {
                if (canceled() || !inCall()) return;
                Thread.sleep(100);
            }

            // Downlink capture is optional; uplink playback continues without it.
            try {
                int minimum = AudioRecord.getMinBufferSize(
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IOException("不支持 16k 下行采集：" + minimum);
                // Uses twice the platform minimum but no less than 6400 bytes, which at 32000
                // bytes per second is 200 ms; for example a minimum of 1280 gives 2560, raised to
                // 6400.
                int buffer = Math.max(minimum * 2, 6400);
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_DOWNLINK,
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
                if (record.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IOException("下行 AudioRecord 初始化失败");
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                    throw new IOException("下行采集未启动");
                recording = true;
                // The lambda needs an effectively final reference, which record is not.
                AudioRecord activeRecord = record;
                capture = new Thread(() -> capture(activeRecord, outPath, failure), "downlink");
                capture.start();
                log("下行采集已启动（VOICE_DOWNLINK），文件：" + outPath);
            } catch (Exception e) {
                log("下行采集失败，上行测试继续：" + e);
            }

            // The microphone is muted only when requested and not already muted, and
            // changedMicMute makes the finally block restore only a change made here.
            if (muteMicrophone && !oldMicMuted) {
                audio.setMicrophoneMute(true);
                changedMicMute = true;
                log("麦克风静音状态：" + audio.isMicrophoneMute());
            }

            player.start();
            long routeDeadline = SystemClock.elapsedRealtime() + 3000;
            AudioDeviceInfo routed;
            // The player runs silently for up to 3 s while waiting for a non-null routed device,
            // so a wrong route is caught before anything becomes audible.
            do {
                Thread.sleep(100);
                routed = player.getRoutedDevice();
            } while (routed == null && !canceled() && inCall()
                && SystemClock.elapsedRealtime() < routeDeadline);
            if (canceled() || !inCall()) return;
            if (routed == null || routed.getId() != output.getId())
                throw new IOException("实际路由不是 Telephony TX，停止播放："
                    + (routed == null ? "null" : routed.getId() + "/" + routed.getType()));
            log("ROUTE_OK：实际输出 Telephony TX id=" + routed.getId() + "，请远端确认是否听到。");
            // Rewinds so the audible playback starts from the beginning of the file rather than
            // after the silent route check.
            player.seekTo(0); player.setVolume(1f, 1f);
            // Limits audible playback to the file's duration plus 10 s, capped at 5 minutes; a
            // 60000 ms file gives a 70000 ms limit.
            long playDeadline = SystemClock.elapsedRealtime()
                + Math.min(player.getDuration() + 10000L, 300000L);
            while (player.isPlaying() && inCall() && !canceled()
                    && SystemClock.elapsedRealtime() < playDeadline) {
                // Check the route again while audible playback runs.
                routed = player.getRoutedDevice();
                if (routed == null || routed.getId() != output.getId()) {
                    player.setVolume(0f, 0f);
                    throw new IOException("电话上行路由丢失，已停止");
                }
                Thread.sleep(50);
            }
            player.pause(); player.setVolume(0f, 0f);
            log("播放结束或已停止；正在保存下行录音。");
            // Keeps the call's downlink recording for up to another 2 s after playback stops,
            // unless the call ends or is canceled first.
            for (int i = 0; i < 20 && inCall() && !canceled(); i++) Thread.sleep(100);
        } finally {
            try {
                // Releasing the player and clearing recording before the join lets the capture
                // loop finish within its 3 s wait, and the recorder is stopped only after that.
                if (player != null) player.release();
                recording = false;
                if (capture != null) capture.join(3000);
                if (record != null) {
                    try {
                        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                            record.stop();
                    } finally {
                        record.release();
                    }
                }
            } finally {
                // Placed in the outer finally so the microphone state is restored even when
                // cleanup of the player, thread or recorder throws.
                if (changedMicMute) {
                    audio.setMicrophoneMute(oldMicMuted);
                    log("麦克风状态已恢复：" + audio.isMicrophoneMute());
                }
            }
            // Errors from the capture thread reach here through the shared AtomicReference rather
            // than being thrown from it.
            if (failure.get() != null) log("录音错误：" + failure.get());
            log("测试结束。路由与远端听感需要分别确认。");
        }
    }

    static void capture(AudioRecord record, String path, AtomicReference<Throwable> failure) {
        try (RandomAccessFile output = new RandomAccessFile(path, "rw")) {
            // Truncates any existing file and writes a header with zero payload, which is
            // rewritten with the real byte count when capture ends.
            output.setLength(0); output.write(Wav.header(0, 16000));
            // 3200 bytes hold 1600 samples, 100 ms of 16 kHz mono 16-bit audio.
            byte[] bytes = new byte[3200];
            int payload = 0;
            int peak = 0;
            try {
                long lastData = SystemClock.elapsedRealtime();
                while (recording && inCall() && !canceled()) {
                    // Non-blocking reads let the loop notice the stop flag, call end or cancel
                    // file without waiting on the recorder.
                    int n = record.read(bytes, 0, bytes.length, AudioRecord.READ_NON_BLOCKING);
                    if (n < 0) throw new IOException("AudioRecord.read=" + n);
                    if (n == 0) {
                        // Empty reads sleep 10 ms; only 5 s without any data since the last
                        // non-empty read counts as failure.
                        if (SystemClock.elapsedRealtime() - lastData > 5000)
                            throw new IOException("下行连续 5 秒无数据");
                        Thread.sleep(10); continue;
                    }
                    // Each sample is two bytes, so an odd count would misalign every later sample.
                    if ((n & 1) != 0) throw new IOException("非完整 PCM 帧");
                    lastData = SystemClock.elapsedRealtime();
                    output.write(bytes, 0, n); payload += n;
                    for (int i = 0; i < n; i += 2) {
                        // Decodes little-endian signed samples; bytes 0x00 and 0x80 give the short
                        // -32768, whose absolute value as an int is 32768, so peak ranges from 0
                        // to 32768.
                        int v = Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8)));
                        peak = Math.max(peak, v);
                    }
                }
            } catch (Throwable t) {
                // Keep the partial recording playable before reporting the error.
                output.seek(0); output.write(Wav.header(payload, 16000));
                // Syncs to storage so the rewritten header and the data are on disk before the
                // error is rethrown.
                output.getFD().sync();
                throw t;
            }
            output.seek(0); output.write(Wav.header(payload, 16000));
            output.getFD().sync();
            log("WAV_SAVED bytes=" + payload + " peak=" + peak + " path=" + path
                + (peak == 0 ? "（全静音，采集未验证成功）" : "（有信号，需试听确认内容）"));
        } catch (Throwable t) {
            // Every failure, including ones from the header rewrite, is handed back to run through
            // failure instead of ending the thread silently.
            failure.set(t);
        }
    }
}
