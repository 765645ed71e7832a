/*
 * Runs a call-audio session as a foreground service: onStartCommand checks that a call-owned run
 * still holds an active automatic call, posts a notification, clears the stop marker and starts a
 * worker thread for runTest. runTest launches AudioBridge through su, copies each output line into
 * status.txt and forwards session and readiness lines to RoutingService on its handler. The static
 * running flag allows only one session at a time; it is set when a session starts and cleared on
 * the main thread after cleanup. onDestroy creates the stop file whose path is passed to the root
 * process.
 */
package com.valsanex.ancall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TestService extends Service {
    /**
     * Static so a new start is rejected while a worker from an earlier start is still running; it
     * is written from both the main and worker threads, hence volatile.
     */
    static volatile boolean running;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Wraps a value in single quotes for the su shell line, turning each embedded quote into '\''
     * so that a'b becomes 'a'\''b' and stays one argument.
     */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a session runs is ignored.
        if (running) return START_NOT_STICKY;
        boolean ownedCall = intent != null && intent.getBooleanExtra("ownedCall", false);
        RoutingService service = RoutingService.instance;
        // A call-owned run needs RoutingService to exist and its audio owner to be automatic and
        // in STATE_ACTIVE; otherwise only this start id is stopped.
        if (ownedCall && (service == null || service.audioOwner == null
                || !service.audioOwner.automatic
                || service.audioOwner.call.getState() != android.telecom.Call.STATE_ACTIVE)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        RoutingService.Entry entry = ownedCall ? service.audioOwner : null;
        running = true;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("test", "通话测试",
                NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, ownedCall ? CallActivity.class : MainActivity.class);
        PendingIntent pendingOpen = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "test")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("通话音频运行中")
                .setContentText("点此查看状态或停止")
                .setContentIntent(pendingOpen)
                .build();
        startForeground(1, notification);
        final boolean mute = intent != null && intent.getBooleanExtra("mute", false);
        final boolean probe = intent != null && intent.getBooleanExtra("probe", false);
        final boolean cloudProbe = intent != null && intent.getBooleanExtra("cloudProbe", false);
        // Voice mode is forced for call-owned runs and cloud probes, is off for plain probes, and
        // otherwise follows the "enabled" preference.
        final boolean voice = ownedCall || cloudProbe || (!probe
                && getSharedPreferences("doubao", MODE_PRIVATE).getBoolean("enabled", false));
        File stopFlag = new File(getFilesDir(), "stop");
        // The root process gets this path as its stop signal, so a leftover marker from an earlier
        // onDestroy is removed first; if that fails, the start is abandoned and any call owner is
        // released.
        if (stopFlag.exists() && !stopFlag.delete()) {
            Log.e("CallBridge", "无法清除停止标记");
            running = false;
            // ownedCall implies service is non-null here, because the check above stopped the
            // start otherwise.
            if (ownedCall) service.audioFinished(entry);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(() -> runTest(mute, probe, voice, cloudProbe,
                startId, service, entry), "root-test").start();
        return START_NOT_STICKY;
    }

    /**
     * The wake lock keeps the CPU running while the root process streams audio, and every exit
     * path ends in the finally block.
     */
    void runTest(boolean mute, boolean probe, boolean voice, boolean cloudProbe,
                 int startId, RoutingService service, RoutingService.Entry entry) {
        PowerManager.WakeLock wake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "callbridge:test");
        wake.acquire();
        File file = new File(getFilesDir(), "status.txt");
        // Autoflush means each logged line reaches status.txt at once, even if the process dies
        // mid-run.
        try (PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), true)) {
            JSONObject account = PlatformClient.migrate(getFilesDir());
            if (voice && !PlatformClient.loggedIn(account)) {
                throw new IOException("请先登录平台账号");
            }
            // A cloud probe only checks the account and the chosen voice, falling back to
            // DEFAULT_VOICE, then returns before any root process starts.
            if (cloudProbe) {
                new PlatformClient(account).ready(account.optString("voice_id", VoiceProtocol.DEFAULT_VOICE));
                log.println("CB 平台登录、额度和音色检查通过；未发起计费语音请求。");
                return;
            }
            File stop = new File(getFilesDir(), "stop");
            File sample = new File(getFilesDir(), "sample.mp3");
            // The bundled sample is copied to private storage on every run, so a non-voice run can
            // feed it to the root process by path.
            try (InputStream in = getAssets().open("sample.mp3");
                 OutputStream out = new FileOutputStream(sample)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // Plain tests write to app-specific external storage; call-owned runs write to a
            // private capture folder.
            File recordings = entry == null
                    ? new File(getExternalFilesDir(null), "recordings")
                    : new File(getFilesDir(), "protection_capture");
            if (!recordings.isDirectory() && !recordings.mkdirs()) {
                throw new IOException("无法创建录音目录");
            }
            // Millisecond precision keeps names distinct, and createNewFile turns a collision into
            // an IOException instead of overwriting a file.
            String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS")
                    .format(new Date());
            File downlink = new File(recordings, timestamp + "-downlink.wav");
            if (!downlink.createNewFile()) throw new IOException("录音文件已存在");
            // Call-owned runs reserve the .jsonl and .assistant companion files next to the
            // recording up front.
            if (entry != null) for (String suffix : new String[]{".jsonl", ".assistant"}) {
                if (!new File(downlink.getPath() + suffix).createNewFile()) {
                    throw new IOException("记录文件已存在");
                }
            }
            File platform = new File(getFilesDir(), "platform.json");
            if (voice && !platform.isFile()) throw new IOException("请先登录平台账号");
            String probeInput = voice ? platform.getPath() : sample.getPath();
            // The last argument picks the mode: " voice" in voice mode and " probe" for a plain
            // probe without voice; otherwise nothing is appended.
            String command = "CLASSPATH=" + quote(getApplicationInfo().sourceDir)
                    + " app_process /system/bin com.valsanex.ancall.AudioBridge "
                    + quote(probeInput) + " " + quote(downlink.getPath()) + " " + quote(stop.getPath())
                    + " " + mute + (voice ? (cloudProbe ? " voice-probe" : " voice")
                    : (probe ? " probe" : ""));
            log.println("请求 Root，准备音频…");
            Process process = new ProcessBuilder("su", "-c", command)
                    .redirectErrorStream(true).start();
            String callId = "";
            String userId = "";
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String read; (read = output.readLine()) != null; ) {
                    String line = read;
                    log.println(line);
                    // Only the first session line that parses sets the call and user ids; if
                    // parsing fails, both stay empty and a later line can try again.
                    if (entry != null && line.startsWith("CB " + ProtectionRecord.SESSION)) {
                        if (callId.isEmpty()) {
                            userId = "";
                            try {
                                JSONObject identity = new JSONObject(
                                        line.substring(("CB " + ProtectionRecord.SESSION).length()));
                                callId = PlatformClient.identifier(identity.getString("call_id"));
                                userId = PlatformClient.identifier(identity.getString("user_id"));
                            } catch (Exception invalid) {
                                // 协议行无效时不记录通话标识。
                                callId = "";
                            }
                        }
                        // Each session line goes to the record on the service handler, and the
                        // record is captured as final once it has an end time or the call has
                        // disconnected.
                        service.handler.post(() -> {
                            if (entry.record.bind(line)) {
                                entry.captureRecord(entry.record.ended > 0
                                        || entry.call.getState() == android.telecom.Call.STATE_DISCONNECTED);
                            }
                        });
                    }
                    boolean active = line.startsWith("CB 实时双向语音运行中");
                    boolean quota = line.equals("CB " + VoiceBridge.QUOTA_EXHAUSTED);
                    if (entry != null && (active || quota)) {
                        service.handler.post(() -> {
                            // If RoutingService was replaced while the process ran, these notices
                            // are dropped.
                            if (RoutingService.instance != service) return;
                            if (quota) service.quotaExhausted(entry);
                            else service.audioReady(entry);
                        });
                    }
                }
            }
            // Reading until end of stream comes first, so waitFor usually returns once the process
            // has closed its output.
            int code = process.waitFor();
            log.println("测试进程退出：" + code);
            // 普通测试保留录音并附带状态日志副本；通话存证则交给 ProtectionRecord 或清理。
            if (entry == null) {
                if (downlink.length() == 0 && !downlink.delete()) {
                    log.println("CB 无法清理空录音文件：" + downlink);
                }
                try (FileInputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(recordings, timestamp + ".txt"))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
            } else if (!callId.isEmpty()) ProtectionRecord.finish(this, userId, callId, downlink);
            else for (String suffix : new String[]{"", ".jsonl", ".assistant"}) {
                Files.deleteIfExists(new File(downlink.getPath() + suffix).toPath());
            }
        } catch (Exception e) {
            // The main writer is already closed here, so the error is appended after the lines
            // logged so far.
            try (PrintWriter fatal = new PrintWriter(new FileOutputStream(file, true))) {
                fatal.println("CB 启动失败：" + e);
                e.printStackTrace(fatal);
            } catch (IOException writeFailure) {
                Log.e("CallBridge", "日志写入失败", e);
            }
        } finally {
            if (wake.isHeld()) wake.release();
            // Cleanup runs on the main thread; clearing running there means a new start cannot
            // begin until the foreground notification is gone.
            new Handler(Looper.getMainLooper()).post(() -> {
                stopForeground(true);
                stopSelf(startId);
                running = false;
                if (entry != null && RoutingService.instance == service) {
                    service.audioFinished(entry);
                }
            });
        }
    }

    @Override public void onDestroy() {
        // Creating the stop marker signals the running AudioBridge process to end.
        try { new File(getFilesDir(), "stop").createNewFile(); }
        catch (IOException stopError) { Log.e("CallBridge", "停止标记失败", stopError); }
        super.onDestroy();
    }
}
