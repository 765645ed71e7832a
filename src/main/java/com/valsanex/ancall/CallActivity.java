/*
 * Shows the in-call screen for calls tracked by RoutingService and rebuilds the whole view tree on
 * each render() from the selected entry's call state, audio state and AI status. Rendering runs on
 * resume, on a new intent, through RoutingService.listeners while resumed, and after user actions.
 * In preview builds (package ending in ".preview") the demo fields stand in for a real call. Once
 * every call has ended, a deadline in returnAt drives an automatic return to the history screen
 * after 5 seconds. The keypad sends DTMF tones, and an earpiece-only proximity wake lock turns the
 * screen off.
 */
package com.valsanex.ancall;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class CallActivity extends AppActivity {
    boolean expanded;
    boolean demoAi;
    boolean demoMute;
    boolean demoSpeaker;
    /**
     * Set once render sees a real call, so "call ended" can be told apart from "no call at all";
     * it survives recreation through the saved state.
     */
    boolean hadCall;
    boolean foreground;
    /**
     * SystemClock.elapsedRealtime deadline for the automatic return to history; 0 means none is
     * scheduled.
     */
    long returnAt;
    Call selectedCall;
    /**
     * Digits typed during this call, shown above the keypad; sendTone keeps them to at most 32
     * characters.
     */
    String tones = "";
    /**
     * Call whose DTMF tone is currently playing, so stopTone can end exactly that tone.
     */
    Call toneCall;
    /**
     * Preview connect time 156 seconds in the past, so the preview timer starts at 02:36.
     */
    long demoConnected = System.currentTimeMillis() - 156000L;
    Chronometer timer;
    TextView toneText;
    final Handler endHandler = new Handler(Looper.getMainLooper());
    // 通话全部结束后，到期自动返回通话记录；若又有通话则取消返回
    final Runnable returnAfterCall = () -> {
        // Only acts while resumed; onPause removes it, and the next render reposts it with
        // whatever delay remains, because returnAt is kept.
        if (!foreground || isFinishing() || isDestroyed()) return;
        if (hasOngoingCall()) updateEndReturn(false);
        else if (returnAt > 0 && SystemClock.elapsedRealtime() >= returnAt) returnToHistory();
    };
    /**
     * One shared instance, so that remove in onPause matches add in onResume.
     */
    final Runnable refresh = this::render;
    PowerManager.WakeLock proximity;

    boolean preview() {
        return getPackageName().endsWith(".preview");
    }

    RoutingService service() {
        return RoutingService.instance;
    }

    /**
     * Keeps a call the user picked as long as the service still tracks it; otherwise falls back to
     * the service's foreground entry and remembers its call. Returns null when the service is not
     * running.
     */
    RoutingService.Entry entry() {
        RoutingService service = service();
        if (service == null) return null;
        if (selectedCall != null && service.calls.containsKey(selectedCall)) return service.calls.get(selectedCall);
        RoutingService.Entry foreground = service.foreground();
        selectedCall = foreground == null ? null : foreground.call;
        return foreground;
    }

    @Override
    public void onCreate(Bundle state) {
        // Saved state wins over the launch intent, so a keypad toggled before recreation is not
        // reset by the original extras.
        expanded = state == null ? getIntent().getBooleanExtra("keypad", false) : state.getBoolean("expanded");
        demoAi = state == null ? getIntent().getBooleanExtra("ai", false) : state.getBoolean("demoAi");
        if (state != null) {
            tones = state.getString("tones", "");
            demoMute = state.getBoolean("demoMute");
            demoSpeaker = state.getBoolean("demoSpeaker");
            hadCall = state.getBoolean("hadCall");
            returnAt = state.getLong("returnAt");
        }
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 音量键调节通话音量
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Listener is registered only while resumed, so background service updates do not rebuild
        // an invisible screen.
        RoutingService.listeners.add(refresh);
        render();
    }
    @Override
    protected void onPause() {
        foreground = false;
        // The pending return is dropped, but returnAt stays; if paused 2 s into the 5 s wait, the
        // next render posts it with 3 s left, or at once if the deadline has passed.
        endHandler.removeCallbacks(returnAfterCall);
        // Ends any held key's tone so it cannot keep playing after the screen leaves.
        stopTone();
        RoutingService.listeners.remove(refresh);
        releaseProximity();
        if (timer != null) timer.stop();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        endHandler.removeCallbacks(returnAfterCall);
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Cleared so entry() picks the service's current foreground call for the new intent.
        selectedCall = null;
        if (intent.getBooleanExtra("keypad", false)) expanded = true;
        render();
    }
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("expanded", expanded);
        state.putBoolean("demoAi", demoAi);
        state.putBoolean("demoMute", demoMute);
        state.putBoolean("demoSpeaker", demoSpeaker);
        state.putString("tones", tones);
        state.putBoolean("hadCall", hadCall);
        state.putLong("returnAt", returnAt);
    }
    /**
     * True if any tracked call is in a state other than DISCONNECTED; false when the service is
     * absent.
     */
    boolean hasOngoingCall() {
        RoutingService service = service();
        if (service != null) {
            for (Call call : service.calls.keySet()) if (call.getState() != Call.STATE_DISCONNECTED) return true;
        }
        return false;
    }
    /**
     * A render that is not ended, or any call still ongoing, clears the deadline. Otherwise the
     * deadline is set only once, so repeated renders do not push it back, and it is posted only
     * while in the foreground.
     */
    void updateEndReturn(boolean ended) {
        endHandler.removeCallbacks(returnAfterCall);
        if (!ended || hasOngoingCall()) {
            returnAt = 0;
            return;
        }
        // Example: first ended render at 100000 ms sets 105000; a render at 103000 ms posts the
        // runnable with a 2000 ms delay.
        if (returnAt == 0) returnAt = SystemClock.elapsedRealtime() + 5000L;
        if (foreground) endHandler.postDelayed(returnAfterCall, Math.max(0, returnAt - SystemClock.elapsedRealtime()));
    }
    void returnToHistory() {
        endHandler.removeCallbacks(returnAfterCall);
        returnAt = 0;
        stopTone();
        // CLEAR_TOP with SINGLE_TOP reuses an existing AppActivity instance below this one instead
        // of stacking a new one.
        startActivity(new Intent(this, AppActivity.class)
                .setAction(ACTION_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    /**
     * Any RuntimeException thrown by a control becomes a toast instead of crashing the call
     * screen.
     */
    void runControl(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException error) {
            toast("操作未完成，请重试");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open keypad; only a second back leaves the screen.
        if (expanded) {
            expanded = false;
            stopTone();
            render();
        } else minimize();
    }

    void minimize() {
        // While a call is ongoing, before any call was seen, or in preview, the app is brought to
        // the front without opening history; once all calls have ended it goes to history.
        if (preview() || !hadCall || hasOngoingCall()) {
            stopTone();
            startActivity(new Intent(this, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        } else returnToHistory();
    }

    void center(LinearLayout root, String content, float size, int color, boolean bold) {
        TextView text = bold ? bold(content, size, color) : text(content, size, color);
        text.setGravity(Gravity.CENTER);
        root.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    void flexible(LinearLayout root) {
        // Zero-height spacer with weight 1 takes the leftover height; two of them split it evenly.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
    }

    void stopTone() {
        if (toneCall != null) {
            // Errors from stopping the tone are ignored, and toneCall is always cleared.
            try { toneCall.stopDtmfTone(); } catch (RuntimeException ignored) {}
            toneCall = null;
        }
    }

    void sendTone(char digit, Call call) {
        // At 32 digits the oldest one is dropped before the new one is added, so typing a 33rd
        // digit still leaves 32 on screen.
        if (tones.length() >= 32) {
            toast("本次按键最多显示 32 位");
            tones = tones.substring(1);
        }
        if (!preview()) {
            // On a real call, a digit is neither played nor recorded unless that call is ACTIVE.
            if (call == null || call.getState() != Call.STATE_ACTIVE) return;
            // Stops the previous tone first so only one tone plays at a time.
            stopTone();
            call.playDtmfTone(digit);
            toneCall = call;
        }
        tones += digit;
        // The first digit replaces the small grey placeholder, so the digit style is set too.
        if (toneText != null) { toneText.setText(tones); toneText.setTextSize(23); toneText.setTextColor(INK); }
    }
    void releaseProximity() {
        // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is near the
        // sensor.
        if (proximity != null && proximity.isHeld()) proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
    }

    // 听筒通话时靠近传感器熄屏
    void proximity(boolean talking, CallAudioState audio) {
        // The screen may turn off only during an active call routed to the earpiece; any other
        // route releases the lock.
        boolean earpiece = talking && audio != null && audio.getRoute() == CallAudioState.ROUTE_EARPIECE;
        PowerManager manager = getSystemService(PowerManager.class);
        if (earpiece && manager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // The wake lock is created lazily once and reused on later renders.
            if (proximity == null) proximity = manager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "callbridge:earpiece");
            if (!proximity.isHeld()) proximity.acquire();
        } else releaseProximity();
    }
    void control(LinearLayout controls, String icon, String label, boolean active, boolean enabled, Runnable action) {
        LinearLayout column = col();
        column.setGravity(Gravity.CENTER);
        pad(column, 2, 5);
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(active ? PALE : BG, 0, 16));
        // Icon and label colour precedence is disabled, then active, then normal.
        badge.addView(new UiIcon(this, icon, !enabled ? -5985356 : active ? GREEN : INK), new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        column.addView(badge, new LinearLayout.LayoutParams(dp(52), dp(52)));
        gap(column, 7);
        TextView text = text(label, 12, !enabled ? MUTED : active ? GREEN : INK);
        text.setGravity(Gravity.CENTER);
        column.addView(text);
        // The click runs through runControl, so a failing action shows a toast.
        click(column, label, () -> runControl(action));
        column.setEnabled(enabled);
        column.setSelected(active);
        controls.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
    }
    void routeDialog(CallAudioState state) {
        if (state == null || service() == null) return;
        int[] masks = {CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_BLUETOOTH};
        String[] names = {"听筒", "有线耳机", "免提", "蓝牙"};
        final java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        final java.util.ArrayList<Integer> selected = new java.util.ArrayList<>();
        // Labels and route masks are filled in parallel and only for supported routes, so the
        // dialog index maps straight to a route; with earpiece, speaker and Bluetooth supported,
        // item 2 selects ROUTE_BLUETOOTH.
        for (int i = 0; i < masks.length; i++) if ((state.getSupportedRouteMask() & masks[i]) != 0) {
            labels.add(names[i]);
            selected.add(masks[i]);
        }
        new AlertDialog.Builder(this).setTitle("通话声音")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> runControl(() -> { if (service() != null) service().setAudioRoute(selected.get(which)); }))
                .setNegativeButton("取消", null)
                .show();
    }

    void keypad(LinearLayout root, Call call, boolean enabled) {
        // An empty tone string shows a small grey placeholder; otherwise the digits appear in
        // large ink text.
        toneText = bold(tones.isEmpty() ? "输入分机号或按键" : tones, tones.isEmpty() ? 14 : 23, tones.isEmpty() ? MUTED : INK);
        // Truncating at the start keeps the latest digits visible when the string overflows.
        toneText.setGravity(Gravity.CENTER); toneText.setSingleLine(true); toneText.setEllipsize(TextUtils.TruncateAt.START);
        root.addView(toneText, new LinearLayout.LayoutParams(-1, dp(38)));
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        String[] letters = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};
        // 矮屏使用较低的按键行高
        boolean compact = getResources().getConfiguration().screenHeightDp < 720;
        float fontScale = getResources().getConfiguration().fontScale;
        // 按键行高随字号放大，最低 48dp
        int keypadHeight = Math.max(48, Math.round((compact ? 49 : 61) * Math.max(1f, fontScale)));
        for (int row = 0; row < 4; row++) {
            LinearLayout line = row();
            line.setBaselineAligned(false);
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                // Captured per key, together with the call from this render, for the handlers
                // below.
                char digit = keys[index].charAt(0);
                LinearLayout key = col();
                key.setGravity(Gravity.CENTER);
                ripple(key, Color.WHITE, 0, 20);
                TextView number = text(keys[index], 30, enabled ? INK : MUTED);
                number.setGravity(Gravity.CENTER);
                key.addView(number, new LinearLayout.LayoutParams(-1, dp(36 * fontScale)));
                TextView name = text(letters[index], 10, MUTED);
                name.setGravity(Gravity.CENTER);
                name.setLetterSpacing(0.1f);
                key.addView(name, new LinearLayout.LayoutParams(-1, dp(12 * fontScale)));
                // The click action plays a tone and stops it 120 ms later.
                click(key, keys[index], () -> { runControl(() -> sendTone(digit, call)); key.postDelayed(this::stopTone, 120); });
                key.setOnTouchListener((v, event) -> {
                    int action = event.getActionMasked();
                    // On touch, the tone starts on press and lasts until release or cancel; every
                    // touch event is consumed.
                    if (action == MotionEvent.ACTION_DOWN) { v.setPressed(true); runControl(() -> sendTone(digit, call)); return true; }
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { v.setPressed(false); stopTone(); return true; }
                    return true;
                });
                key.setEnabled(enabled);
                line.addView(key, new LinearLayout.LayoutParams(0, dp(keypadHeight), 1));
            }
            root.addView(line);
        }
        gap(root, 8); line(root);
    }

    void aiCard(LinearLayout root, RoutingService.Entry entry, String ai) {
        // An exhausted quota shows only the quota message, without any takeover control.
        if (ai.equals("exhausted")) {
            LinearLayout card = card(root, PALE); card.addView(bold("通话额度已用完", 16, GREEN)); card.addView(text("正在挂断当前通话", 12, MUTED)); return;
        }
        // With the keypad open, the card shrinks to a single row with a text link so the keys keep
        // their room.
        if (expanded) {
            LinearLayout card = row(); pad(card, 10, 0); card.setBackground(shape(PALE, 0, 14));
            card.addView(bold(ai.equals("active") ? "AI 接管中" : ai.equals("starting") ? "AI 连接中" : ai.equals("stopping") ? "正在切换" : "AI 已停止", 13, GREEN), new LinearLayout.LayoutParams(0, -2, 1));
            // In the error state no takeover control is shown, only the stopped status.
            if (!ai.equals("error")) {
                // In preview, taking over just clears the demo AI and mute flags; on a real call
                // it asks the service to hand the call back to the user.
                TextView link = textAction("自己接听", GREEN, () -> { if (preview()) { demoAi = false; demoMute = false; render(); } else if (service() != null) runControl(() -> service().takeOver(entry)); });
                link.setContentDescription("关闭 AI，自己接听"); link.setEnabled(!ai.equals("stopping")); card.addView(link);
            }
            root.addView(card, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        LinearLayout card = card(root, PALE); pad(card, expanded ? 12 : 17, expanded ? 10 : 16);
        card.addView(bold(ai.equals("active") ? "AI 接管中" : ai.equals("starting") ? "AI 正在连接" : ai.equals("stopping") ? "正在切换到自己接听" : "AI 已停止", expanded ? 16 : 19, GREEN));
        gap(card, 7);
        if (!expanded) card.addView(text(ai.equals("error") ? "语音服务已停止，请自己接听" : ai.equals("stopping") ? "等待 AI 结束，本次通话继续" : "AI 正在代你接听，你的麦克风已关闭", 12, MUTED));
        if (!ai.equals("error")) {
            gap(card, 10);
            LinearLayout button = action(ai.equals("stopping") ? "正在停止 AI…" : "关闭 AI，自己接听", null, GREEN, () -> { if (preview()) { demoAi = false; demoMute = false; render(); } else if (service() != null) runControl(() -> service().takeOver(entry)); });
            // Disabled while stopping so takeover cannot be requested twice.
            button.setEnabled(!ai.equals("stopping")); card.addView(button);
        }
        if (!expanded) { gap(card, 7); center(card, "切换后通话继续，不会挂断", 11, MUTED, false); }
    }
    @Override
    void render() {
        // The old views are discarded, so the tone and timer are stopped and toneText is cleared,
        // so sendTone never writes to a detached view.
        stopTone();
        if (timer != null) timer.stop();
        toneText = null;
        RoutingService.Entry target = preview() ? null : entry();
        Call current = target == null ? null : target.call;
        // Preview always behaves as ACTIVE; a real screen with no entry behaves as DISCONNECTED.
        int state = preview() ? Call.STATE_ACTIVE : current == null ? Call.STATE_DISCONNECTED : current.getState();
        if (current != null) hadCall = true;
        // Requiring hadCall means a screen opened without any call shows "no call" and never
        // returns automatically.
        boolean ended = !preview() && hadCall && state == Call.STATE_DISCONNECTED && !hasOngoingCall();
        updateEndReturn(ended);
        boolean active = state == Call.STATE_ACTIVE, incoming = state == Call.STATE_RINGING;
        String ai = preview() ? (demoAi ? "active" : "") : target == null ? "" : target.ai;
        boolean aiOn = ai.equals("active") || ai.equals("starting") || ai.equals("stopping");
        CallAudioState audio = service() == null ? null : service().getCallAudioState();
        // In preview the demo AI also counts as muted, matching the AI shutting off the
        // microphone.
        boolean muted = preview() ? demoMute || demoAi : audio != null && audio.isMuted();
        boolean speaker = preview() ? demoSpeaker : audio != null && audio.getRoute() == CallAudioState.ROUTE_SPEAKER;
        proximity(active, audio);
        root = col(); root.setBackgroundColor(Color.WHITE); setContentView(root);
        LinearLayout header = row(); pad(header, 8, 0);
        header.addView(iconButton("down", "收起通话界面", INK, this::minimize), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(incoming ? "来电" : active ? "通话中" : RoutingService.stateName(state), 16, INK);
        title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(48), 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = col(); pad(body, 22, 8); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = col(); pad(footer, 22, 8);
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // This threshold differs from the keypad's 720 dp rule and also reacts to a large font
        // scale.
        boolean compact = getResources().getConfiguration().screenHeightDp < 700 || getResources().getConfiguration().fontScale > 1.2f;
        gap(body, compact ? 4 : 16);
        FrameLayout avatar = new FrameLayout(this); avatar.setBackground(shape(PALE, 0, 24));
        avatar.addView(new UiIcon(this, "user", GREEN), new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(compact ? 60 : 76), dp(compact ? 60 : 76)); avatarParams.gravity = Gravity.CENTER; body.addView(avatar, avatarParams);
        gap(body, 18);
        String number = preview() ? getIntent().getStringExtra("number") : target == null ? "" : target.number();
        // A null number is replaced by a fixed sample number.
        if (number == null) number = "13800000000";
        String name = nameFor(number);
        // A caller display name from telecom overrides the name found for the number.
        if (current != null && !TextUtils.isEmpty(current.getDetails().getCallerDisplayName())) name = current.getDetails().getCallerDisplayName();
        String primary = name.equals(number) ? UiState.format(number) : name;
        center(body, primary, compact ? 25 : 28, INK, true);
        // The grey number line appears only when the name differs from both the raw and the
        // formatted number.
        if (!name.equals(number) && !name.equals(UiState.format(number))) { gap(body, 8); center(body, UiState.format(number), 16, MUTED, false); }
        gap(body, 10);
        if (active) {
            timer = new Chronometer(this); timer.setTextColor(GREEN); timer.setTextSize(16); timer.setGravity(Gravity.CENTER);
            long started = preview() ? demoConnected : current.getDetails().getConnectTimeMillis();
            // Converts the wall-clock connect time to the elapsedRealtime base a Chronometer
            // needs; connected 156000 ms ago gives base = now − 156000, shown as 02:36. A missing
            // time starts at 0, and max(0) stops a future time from counting down.
            timer.setBase(SystemClock.elapsedRealtime() - (started > 0 ? Math.max(0, System.currentTimeMillis() - started) : 0));
            body.addView(timer); timer.start();
        } else center(body, current == null ? (hadCall ? "通话已结束" : "当前没有通话") : RoutingService.stateName(state), 15, MUTED, false);
        if (ended) { gap(body, 10); center(body, "通话结束 5 秒后自动返回通话记录", 12, MUTED, false); }
        if (preview()) { gap(body, 4); center(body, "界面预览 · 未发起真实通话", 11, MUTED, false); title.setText("通话预览"); }
        gap(body, 16); flexible(body);
        // The AI card appears only during an active call with a non-empty AI status.
        if (!ai.isEmpty() && active) { aiCard(body, target, ai); gap(body, expanded ? 6 : 16); }
        if (expanded) keypad(body, current, active); else flexible(body);
        // With several calls, each other call becomes a link; choosing it selects that call and
        // clears the typed digits, which belonged to the previous call.
        if (service() != null && service().calls.size() > 1) for (RoutingService.Entry entry : service().calls.values()) if (entry != target) body.addView(textAction(entry.number() + " · " + RoutingService.stateName(entry.call.getState()), GREEN, () -> { selectedCall = entry.call; tones = ""; render(); }));
        if (state == Call.STATE_SELECT_PHONE_ACCOUNT && current != null) {
            Bundle extras = current.getDetails().getExtras();
            // Candidate accounts come from the call's extras; each becomes a button, labelled with
            // a generic SIM name when the account cannot be looked up.
            List<PhoneAccountHandle> accounts = extras == null ? null : extras.getParcelableArrayList("selectPhoneAccountAccounts");
            if (accounts != null) for (PhoneAccountHandle handle : accounts) {
                PhoneAccount account = getSystemService(TelecomManager.class).getPhoneAccount(handle);
                String label = account == null ? "SIM 卡" : account.getLabel().toString(); Call ready = current;
                // false means the selection is not saved as the default account.
                body.addView(textAction(label, GREEN, () -> ready.phoneAccountSelected(handle, false)));
            }
        }
        // Offers to continue a paused post-dial sequence, such as an extension waiting after the
        // main number.
        if (current != null && current.getRemainingPostDialSequence() != null && !current.getRemainingPostDialSequence().isEmpty()) {
            Call dial = current; body.addView(textAction("继续发送分机号码", GREEN, () -> dial.postDialContinue(true)));
        }
        if (state == Call.STATE_HOLDING && current != null) { Call held = current; body.addView(action("恢复通话", null, GREEN, () -> held.unhold())); }
        if (incoming) {
            RoutingService.Entry ready = target; Call call = current;
            // Before answering audio-only, the entry is marked as decided manually, not automatic,
            // with admission cancelled.
            footer.addView(action("接听", "phone", GREEN, () -> runControl(() -> { ready.admissionCanceled = true; ready.decided = true; ready.automatic = false; call.answer(VideoProfile.STATE_AUDIO_ONLY); })));
        } else if (active || state == Call.STATE_DIALING || state == Call.STATE_CONNECTING) {
            // Controls appear for active, dialing and connecting calls; mute and keypad work only
            // while active, and mute is also locked while AI is on.
            LinearLayout controls = row();
            control(controls, muted || aiOn ? "muted" : "mic", aiOn ? "麦克风已关闭" : muted ? "取消静音" : "静音", muted && !aiOn, active && !aiOn, () -> { if (preview()) { demoMute = !demoMute; render(); } else if (service() != null) service().setMuted(!muted); });
            control(controls, "keypad", expanded ? "收起键盘" : "键盘", expanded, active, () -> { expanded = !expanded; render(); });
            control(controls, "speaker", audio != null && audio.getRoute() == CallAudioState.ROUTE_BLUETOOTH ? "蓝牙" : "免提", speaker, true, () -> { if (preview()) { demoSpeaker = !demoSpeaker; render(); } else if (service() != null) {
            // 有耳机或蓝牙时让用户选择声音输出，否则在免提与听筒间切换
            if (audio != null && (audio.getSupportedRouteMask() & (CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_BLUETOOTH)) != 0) routeDialog(audio);
            else if (audio != null) service().setAudioRoute(speaker ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
        } });
            footer.addView(controls);
        }
        gap(footer, 18);
        // && binds tighter, so the label reads "return to history" when the call ended or when a
        // real screen has no call.
        String hangupText = ended || current == null && !preview() ? "返回通话记录" : incoming ? "拒接" : "挂断";
        boolean stoppedCall = ended;
        // Locals freeze this render's call and entry for the button handler, which may run after
        // later renders.
        Call ready = current; RoutingService.Entry readyEntry = target;
        LinearLayout hangup = action(hangupText, "hangup", -1092773, () -> {
            if (preview()) { finish(); return; }
            if (stoppedCall || ready == null) { returnToHistory(); return; }
            // admissionCanceled is set first; a ringing call is rejected without a message, and
            // any other call is disconnected.
            runControl(() -> { readyEntry.admissionCanceled = true; if (ready.getState() == Call.STATE_RINGING) ready.reject(false, null); else ready.disconnect(); });
        });
        LinearLayout.LayoutParams hangupParams = new LinearLayout.LayoutParams(dp(178), -2); hangupParams.gravity = Gravity.CENTER;
        footer.addView(hangup, hangupParams);
        gap(footer, 18);
    }
}
