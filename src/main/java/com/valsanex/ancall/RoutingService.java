/*
 * Acts as the phone's in-call handler. Each call reported by the telecom system gets an Entry
 * callback that tracks the call, saves a record and may auto-answer a ringing incoming call. The
 * decision runs through update(). Calls passing manualNumber, calls whose number is still unknown
 * after 2.5 s and calls arriving during an active call are left ringing. Otherwise a background
 * thread asks the platform for admission, and the main thread rechecks the call before answering
 * it. Once active, the microphone is muted and TestService is started with the Entry as
 * audioOwner, and later callbacks move its ai status.
 */
package com.valsanex.ancall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RoutingService extends InCallService {
    /**
     * Run by changed() after each state change; changed() iterates a copy, so a listener may add
     * or remove itself while running.
     */
    static final Set<Runnable> listeners = new LinkedHashSet<>();
    /**
     * Set in onCreate and cleared in onDestroy; the static helpers return early while it is null.
     */
    static RoutingService instance;
    /**
     * Call callbacks, retries and the admission result are all posted here, so the map and the
     * Entry fields are changed on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order matters: foreground, showCall and disconnect choose calls by the order they
     * were added.
     */
    final Map<Call, Entry> calls = new LinkedHashMap<>();
    /**
     * Entry whose call has the audio pipeline started; it is set in update and cleared by takeOver
     * or audioFinished.
     */
    Entry audioOwner;

    static void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    /**
     * Priority is the first ringing call, then the first active call, then the oldest call, or
     * null with no calls. For example, with active A added before ringing B, B is returned.
     */
    Entry foreground() {
        for (Entry entry : calls.values()) {
            if (entry.call.getState() == Call.STATE_RINGING) return entry;
        }
        for (Entry entry : calls.values()) {
            if (entry.call.getState() == Call.STATE_ACTIVE) return entry;
        }
        return calls.isEmpty() ? null : calls.values().iterator().next();
    }

    @Override public void onCallAudioStateChanged(CallAudioState state) {
        // A mute change can let an entry waiting in update go on to start audio, so every entry is
        // re-run.
        for (Entry entry : new ArrayList<>(calls.values())) entry.update();
        changed();
    }

    @Override public void onBringToForeground(boolean showDialpad) { launch(showDialpad); }

    void launch(boolean showDialpad) {
        // Starting an activity from the background can throw; the call then stays reachable
        // through the notification posted by showCall.
        try {
            startActivity(new Intent(this, CallActivity.class).putExtra("keypad", showDialpad)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException e) { log("通话页面等待通知打开"); }
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // A failure is only logged, and the service keeps running.
        try { PlatformClient.migrate(getFilesDir()); } catch (Exception ignored) { log("平台配置无法读取，保留人工接听"); }
    }

    /**
     * Defaults to true, so auto-answer stays on until the preference is written false.
     */
    boolean enabled() { return getSharedPreferences("rules", MODE_PRIVATE).getBoolean("enabled", true); }

    /**
     * True means the number is left for manual answering. CallRules decides until the real UI
     * state is initialized; after that, the stored whitelist decides, by membership of the
     * canonical number. Any decode failure returns true, so an unreadable list never leads to
     * auto-answer.
     */
    boolean manualNumber(String phone) {
        if (!getSharedPreferences("ui_preview", MODE_PRIVATE).getBoolean("realInitialized", false)) {
            return CallRules.shouldForward(phone);
        }
        try {
            return UiState.decode(getSharedPreferences("ui_preview", MODE_PRIVATE).getString("data", "")).whitelist.contains(UiState.canonical(phone));
        } catch (Exception ignored) {
            log("号码规则无法读取，保留人工接听");
            return true;
        }
    }

    void log(String message) {
        // Appends one UTF-8 line to routing.txt in the files directory; an I/O failure goes only
        // to logcat.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), "routing.txt"), true), "UTF-8"))) {
            writer.println(message);
        } catch (IOException error) { Log.e("CallBridge", "Routing log", error); }
    }

    @Override public void onCallAdded(Call call) {
        Entry entry = new Entry(call);
        calls.put(call, entry);
        // Passing the main handler makes every Entry callback run on the main thread.
        call.registerCallback(entry, handler);
        log("新通话：" + entry.number() + "，状态=" + call.getState());
        // The notification is posted before the launch, so a failed launch still leaves a way into
        // the call screen.
        showCall();
        launch(false);
        // The initial state is evaluated at once, because a ringing call may never report a later
        // state change.
        entry.update();
        changed();
    }

    @Override public void onCallRemoved(Call call) {
        Entry entry = calls.remove(call);
        if (entry != null) {
            // The final record is saved with ended=true before the callback is dropped.
            entry.captureRecord(true);
            call.unregisterCallback(entry);
            // An audio owner has its pipeline stopped; any other entry that had requested a mute
            // gets the microphone unmuted.
            if (entry == audioOwner) stopAudio();
            else if (entry.muteRequested > 0) setMuted(false);
            log("通话结束：" + entry.number() + "；原因=" + call.getDetails().getDisconnectCause());
        }
        showCall();
        changed();
    }

    // Requests the audio pipeline to stop by creating a marker file.
    void stopAudio() {
        // createNewFile returns false when the marker already exists, and the marker stays in
        // place either way.
        try { new File(getFilesDir(), "stop").createNewFile(); }
        catch (IOException error) { log("停止音频失败：" + error); }
    }

    void showCall() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (calls.isEmpty()) {
            // Notification id 2 is shared with the cancel in onDestroy.
            manager.cancel(2);
            return;
        }
        Entry selected = calls.values().iterator().next();
        // Picks the last ringing call in order, else the oldest call, whereas foreground picks the
        // first ringing call.
        for (Entry entry : calls.values()) if (entry.call.getState() == Call.STATE_RINGING) selected = entry;
        manager.createNotificationChannel(new NotificationChannel("calls", "电话", NotificationManager.IMPORTANCE_HIGH));
        // Request code 1 with FLAG_UPDATE_CURRENT keeps a single PendingIntent that is refreshed
        // on each call.
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "calls")
                .setSmallIcon(android.R.drawable.sym_action_call).setContentTitle(selected.number())
                .setContentText(selected.call.getState() == Call.STATE_RINGING ? "来电：点此接听或查看转接状态" : "通话中：点此查看或挂断")
                .setCategory(Notification.CATEGORY_CALL).setContentIntent(open).setOngoing(true);
        // The full-screen intent is added only while the call rings, so the call screen can open
        // over other apps.
        if (selected.call.getState() == Call.STATE_RINGING) builder.setFullScreenIntent(open, true);
        manager.notify(2, builder.build());
    }

    /**
     * Builds one line per call with its number and state label, and needs no reference to the
     * service.
     */
    static String currentCalls() {
        if (instance == null || instance.calls.isEmpty()) return "当前没有通话";
        StringBuilder out = new StringBuilder();
        for (Entry entry : instance.calls.values()) {
            out.append(entry.number()).append("：").append(stateName(entry.call.getState())).append('\n');
        }
        return out.toString();
    }

    static String stateName(int state) {
        switch (state) {
            case Call.STATE_RINGING: return "响铃中";
            case Call.STATE_ACTIVE: return "已接通";
            case Call.STATE_HOLDING: return "保持中";
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING: return "拨号中";
            case Call.STATE_DISCONNECTED: return "已结束";
            case Call.STATE_SELECT_PHONE_ACCOUNT: return "请选择 SIM 卡";
            case Call.STATE_DISCONNECTING: return "正在挂断";
            // Any unlisted state is shown with its raw number.
            default: return "连接状态 " + state;
        }
    }

    /**
     * Answers the first ringing call as a person; setting admissionCanceled and decided keeps any
     * pending admission from answering it automatically.
     */
    static void answerManually() {
        if (instance == null) return;
        for (Entry entry : instance.calls.values()) {
            if (entry.call.getState() == Call.STATE_RINGING) {
                entry.admissionCanceled = true;
                entry.decided = true; entry.automatic = false;
                entry.call.answer(VideoProfile.STATE_AUDIO_ONLY);
                return;
            }
        }
    }

    /**
     * Acts only on the first entry in insertion order, rejecting it if ringing and disconnecting
     * it otherwise.
     */
    static void disconnect() {
        if (instance == null) return;
        for (Entry entry : instance.calls.values()) {
            entry.admissionCanceled = true;
            if (entry.call.getState() == Call.STATE_RINGING) entry.call.reject(false, null);
            else entry.call.disconnect();
            return;
        }
    }

    /**
     * If this entry owns running audio, ai becomes "stopping" and the pipeline is told to stop,
     * and audioFinished later clears ownership and unmutes. Otherwise ownership is dropped and the
     * microphone is unmuted at once.
     */
    void takeOver(Entry entry) {
        entry.admissionCanceled = true; entry.automatic = false; entry.decided = true;
        if (entry == audioOwner && TestService.running) {
            entry.ai = "stopping";
            stopAudio();
        } else {
            entry.ai = "";
            if (entry == audioOwner) audioOwner = null;
            setMuted(false);
        }
        changed();
    }

    void audioReady(Entry entry) {
        // Late signals are ignored: the entry must still own audio, still be automatic and not be
        // stopping.
        if (entry == null || entry != audioOwner || !entry.automatic || "stopping".equals(entry.ai)) return;
        entry.ai = "active";
        changed();
    }

    void audioFinished(Entry entry) {
        if (entry == null || entry != audioOwner) return;
        audioOwner = null;
        // The ai value before this call tells why audio ended: "exhausted" comes from
        // quotaExhausted, "stopping" from takeOver, and anything else is recorded as "error".
        boolean endedByQuota = "exhausted".equals(entry.ai);
        boolean userStopped = "stopping".equals(entry.ai);
        entry.automatic = false; entry.ai = endedByQuota ? "exhausted" : (userStopped ? "" : "error");
        // After a quota end the microphone stays muted, because that call is already being
        // disconnected.
        if (!endedByQuota) setMuted(false);
        changed();
    }

    void quotaExhausted(Entry entry) {
        // Acts only on the current automatic owner, which must still be registered and active.
        if (entry == null || entry != audioOwner || !entry.automatic
                || entry.admissionCanceled || calls.get(entry.call) != entry
                || entry.call.getState() != Call.STATE_ACTIVE) return;
        entry.admissionCanceled = true;
        entry.automatic = false;
        entry.ai = "exhausted";
        stopAudio();
        entry.call.disconnect();
        log("通话额度已耗尽，已请求挂断当前 AI 通话。");
        changed();
    }

    @Override public void onDestroy() {
        stopAudio();
        // Removes pending retries and admission results, so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        for (Entry entry : calls.values()) entry.call.unregisterCallback(entry);
        calls.clear();
        getSystemService(NotificationManager.class).cancel(2);
        // Listeners are told after instance is null, so they see no calls.
        instance = null; changed();
        super.onDestroy();
    }

    /**
     * decided makes the admission check run at most once per call. muteRequested holds the
     * elapsedRealtime of the mute request, or 0 if there was none. admissionCanceled lets user
     * actions veto a pending admission.
     */
    final class Entry extends Call.Callback {
        final Call call; final long added = SystemClock.elapsedRealtime(); boolean decided;
        boolean automatic; boolean audioStarted; long muteRequested; String ai = "";
        boolean admissionCanceled; final ProtectionRecord record = new ProtectionRecord();
        Entry(Call call) { this.call = call; }
        void captureRecord(boolean ended) {
            Call.Details details = call.getDetails();
            // Without details the record gets a null number and zero times.
            record.capture(details == null ? null : rawNumber(),
                    details == null ? 0 : details.getCreationTimeMillis(),
                    details == null ? 0 : details.getConnectTimeMillis(),
                    ended, System.currentTimeMillis());
            record.save(RoutingService.this);
        }
        String rawNumber() {
            Uri handle = call.getDetails().getHandle();
            // Only tel: handles give a number; any other scheme is treated as hidden.
            return handle != null && "tel".equals(handle.getScheme()) ? handle.getSchemeSpecificPart() : null;
        }
        String number() { String phone = rawNumber(); return phone == null ? "号码不可见" : phone; }
        @Override public void onStateChanged(Call c, int state) { update(); showCall(); changed(); }
        @Override public void onDetailsChanged(Call c, Call.Details details) { update(); changed(); }
        @Override public void onPostDialWait(Call c, String remaining) { launch(true); changed(); }
        @Override public void onConnectionEvent(Call c, String event, Bundle extras) { log("通话事件：" + event); }

        void update() {
            // Stops delayed retries for calls that were already removed.
            if (!calls.containsKey(call)) return;
            captureRecord(call.getState() == Call.STATE_DISCONNECTED);
            Call.Details details = call.getDetails();
            // getCallDirection needs API 29, so on older releases every ringing call counts as
            // incoming.
            if (!decided && enabled() && call.getState() == Call.STATE_RINGING
                    && (Build.VERSION.SDK_INT < 29 || details.getCallDirection() == Call.Details.DIRECTION_INCOMING)) {
                long delay = SystemClock.elapsedRealtime() - added;
                if (rawNumber() == null) {
                    // Polls every 300 ms until 2500 ms after the call was added. For example, a
                    // number still unknown at 2.6 s ends the check with manual handling.
                    if (delay < 2500) { handler.postDelayed(this::update, 300); return; }
                    decided = true; log("来电号码尚未提供，保留人工接听，避免误接白名单。");
                    return;
                }
                // Set before the checks below, so each of them runs only once per call.
                decided = true;
                if (manualNumber(rawNumber())) {
                    log("命中白名单，保留人工接听或运营商转移");
                    log("保持响铃，等待运营商无人接听转移；未接听、未拒接。是否转移以目标手机振铃为准。");
                    return;
                }
                for (Entry other : calls.values()) {
                    if (other != this && other.call.getState() == Call.STATE_ACTIVE) {
                        log("已有通话，当前来电保留人工处理。"); return;
                    }
                }
                JSONObject profile;
                try {
                    profile = PlatformClient.load(getFilesDir());
                    if (!PlatformClient.loggedIn(profile)) throw new IOException();
                } catch (Exception ignored) { log("平台未登录，保留人工接听。"); return; }
                // The platform calls may block, so they run off the main thread.
                new Thread(() -> {
                    boolean ready;
                    try {
                        VoiceProtocol.start("CALL-validation", profile);
                        new PlatformClient(profile).ready(profile.optString("voice_id", VoiceProtocol.DEFAULT_VOICE));
                        ready = true;
                    } catch (Exception ignored) {
                        ready = false; log("平台暂不允许 AI 接听，保留人工接听。");
                    }
                    // A final copy of the result for the posted lambda.
                    boolean admittedFinal = ready;
                    handler.post(() -> {
                        // Everything is rechecked on the main thread because the call, the
                        // settings or a user action may have changed while the thread ran;
                        // admission expires 20000 ms after the call was added.
                        if (admissionCanceled) return;
                        if (!admittedFinal || instance != RoutingService.this || !calls.containsKey(call) || !enabled()
                                || call.getState() != Call.STATE_RINGING || SystemClock.elapsedRealtime() - added > 20000) return;
                        try {
                            // A changed or unreadable token cancels the answer.
                            if (!PlatformClient.load(getFilesDir()).optString("token").equals(profile.optString("token"))) return;
                        } catch (Exception ignored) { return; }
                        for (Entry other : calls.values()) if (other != this && other.call.getState() == Call.STATE_ACTIVE) return;
                        automatic = true; ai = "starting"; call.answer(VideoProfile.STATE_AUDIO_ONLY);
                        log("平台检查通过，已请求自动接听。"); changed();
                    });
                }, "platform-admission").start();
            }
            if (automatic && !audioStarted && enabled() && call.getState() == Call.STATE_ACTIVE) {
                // Polls every 100 ms while TestService.running is true before starting the
                // pipeline.
                if (TestService.running) { handler.postDelayed(this::update, 100); return; }
                CallAudioState selected = getCallAudioState();
                // The mute is requested once and then polled. If the microphone is not muted
                // within 3000 ms of the request, the entry gives up with "error" and unmutes.
                if (selected == null || !selected.isMuted()) {
                    if (muteRequested == 0) { muteRequested = SystemClock.elapsedRealtime(); setMuted(true); }
                    if (SystemClock.elapsedRealtime() - muteRequested > 3000) {
                        automatic = false; ai = "error"; setMuted(false); changed();
                    } else handler.postDelayed(this::update, 100);
                    return;
                }
                // audioOwner is set before the start, so audioFinished in the catch can match this
                // entry.
                audioStarted = true; audioOwner = this;
                log("自动接听已接通，启动 AI 和下行录音。");
                try {
                    startForegroundService(new Intent(RoutingService.this, TestService.class).putExtra("ownedCall", true));
                } catch (RuntimeException ignored) { audioFinished(this); }
            }
            // Any state other than active after the start tells the pipeline to stop, on each
            // update that sees it.
            if (audioStarted && call.getState() != Call.STATE_ACTIVE) stopAudio();
        }
    }
}
