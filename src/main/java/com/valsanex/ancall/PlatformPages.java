/*
 * Builds the account-facing pages of AppActivity and keeps the platform data they show: login,
 * account, packages, purchase, orders, usage, protection records, voices, voice cloning and reply
 * settings. Network work goes through run, which allows one job at a time on a single worker
 * thread, shows a loading toast and hands the JSON result back on the UI thread. refresh uses run
 * to fetch an account snapshot into the me, voices, orders, jobs and usage fields, which the page
 * methods read when they build views. sync copies the saved platform config into activity.data
 * after each config change, and a 401 reply ends the session through expire. One MediaPlayer
 * serves both voice previews and record playback, and a separate capture thread records clone
 * samples; stopMedia, pause and close release them.
 */
package com.valsanex.ancall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlatformPages {
    final AppActivity activity;
    /**
     * A single thread, so jobs from run, the record page loader and the logout request execute one
     * after another in submission order; close shuts it down with shutdownNow.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Last config read by sync; pages read phone, user_id, voice_id and token from it, and refresh
     * compares its token to spot a login change.
     */
    JSONObject config = new JSONObject();
    /**
     * Account object from the last successful refresh, with its voices, orders, jobs and usage
     * arrays attached. It is null before the first refresh and after expire, and most pages then
     * show only the feedback line.
     */
    JSONObject me;
    /**
     * Package catalog, fetched by refresh only while the buyPackages page is open; null means it
     * has not been loaded.
     */
    JSONObject catalog;
    String catalogError = "";
    /**
     * Start empty rather than null, so pages can call length() on them before any refresh; expire
     * resets them the same way.
     */
    JSONArray voices = new JSONArray(), orders = new JSONArray(), jobs = new JSONArray(), usage = new JSONArray();
    /**
     * cloneVoice is the voice chosen for the next clone, cloneKey the idempotency key made for the
     * current recording, and recordError the message shown after a failed capture.
     */
    String voiceError = "", cloneVoice = "", cloneKey = "", recordError = "";
    /**
     * True while a run job is in flight; many actions return early on it, and loginModeChanged
     * reverts mode switches while it is set.
     */
    boolean busy;
    Toast loadingToast;
    TextView feedback;
    /**
     * closed is set once by close and makes later callbacks skip UI work; smsLogin selects the
     * login mode; consent mirrors the clone consent checkbox across re-renders.
     */
    boolean closed, smsLogin, consent;
    CountDownTimer smsCountdown;
    /**
     * An elapsedRealtime value in milliseconds before which no new SMS code may be requested;
     * elapsedRealtime is not affected by changes to the wall clock.
     */
    long smsRetryAt;
    /**
     * Written on the UI thread and read by the capture thread in record, hence volatile; setting
     * it false ends the capture loop after its current read.
     */
    volatile boolean recording;
    /**
     * The finished clone recording as a complete WAV byte array, or null; discardRecording zeroes
     * and clears it.
     */
    volatile byte[] recordingWav;
    /**
     * The one MediaPlayer in use, for either a preview from play or a record playback; stopMedia
     * releases it and sets it to null.
     */
    MediaPlayer player;
    /**
     * True when player was created by recordPlayer rather than play; this decides whether a tap
     * resumes the player or replaces it.
     */
    boolean recordPlayback;
    /**
     * The bytes a preview is reading from; stopMedia zeroes them unless they are the clone
     * recording itself.
     */
    byte[] playingBytes;
    /**
     * Only set during record playback; stopMedia abandons and clears the focus request and removes
     * the progress tick from mediaHandler, which runs on the main looper.
     */
    AudioFocusRequest playbackFocus;
    Runnable playbackTick;
    final Handler mediaHandler = new Handler(Looper.getMainLooper());

    /**
     * migrate runs before sync so that sync reads the migrated files. If either throws, the user
     * is told and treated as logged out, so the pages still open in the signed-out state.
     */
    PlatformPages(AppActivity owner) {
        activity = owner;
        try {
            PlatformClient.migrate(owner.getFilesDir());
            sync();
        } catch (Exception e) {
            owner.toast("平台配置无法读取，请重试");
            owner.data.loggedIn = false;
        }
    }

    /**
     * Copies the saved config into activity.data, giving each missing key a default: a config
     * without voice_name shows Vivi 2.0, and one without opening gets VoiceProtocol.GREETING. It
     * throws when the config cannot be loaded, so each caller decides whether to report or ignore
     * that.
     */
    void sync() throws Exception {
        config = PlatformClient.load(activity.getFilesDir());
        activity.data.loggedIn = PlatformClient.loggedIn(config);
        activity.data.account = config.optString("phone", "");
        activity.data.voice = config.optString("voice_name", "Vivi 2.0");
        activity.data.owner = config.optString("owner_name", "");
        activity.data.instructions = config.optString("instructions", VoiceProtocol.DEFAULT_INSTRUCTIONS);
        activity.data.opening = config.optString("opening", VoiceProtocol.GREETING);
        activity.data.closing = config.optString("closing", "");
        // Without a login the platform answering path has no account, so protection is turned off
        // both in memory and in the rules preferences that refresh later reports in its heartbeat.
        if (!activity.data.loggedIn) {
            activity.data.protection = false;
            activity.getSharedPreferences("rules", Activity.MODE_PRIVATE)
                    .edit().putBoolean("enabled", false).apply();
        }
    }

    /**
     * Only messages from PlatformClient.Problem and IllegalArgumentException reach the user; any
     * other exception, such as an IOException, is shown as a generic network message.
     */
    String problem(Exception e) {
        return e instanceof PlatformClient.Problem || e instanceof IllegalArgumentException ? e.getMessage() : "网络或服务暂不可用，请稍后重试";
    }

    /**
     * Creates the page's feedback line, hidden while empty. Each page build replaces the field, so
     * setFeedback always writes to the view on the current page.
     */
    void status(LinearLayout column) {
        feedback = activity.text("", 13, AppActivity.MUTED);
        activity.pad(feedback, 4, 8);
        column.addView(feedback);
        setFeedback("");
    }

    /**
     * feedback is null until a page has called status; empty text hides the view so it takes no
     * space.
     */
    void setFeedback(String text) {
        if (feedback != null) {
            feedback.setText(text);
            feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    void hideLoading() {
        // Cleared so that a later busy tap in run does not re-show a toast for a job that has
        // finished.
        activity.finishLoading(loadingToast);
        loadingToast = null;
    }

    /**
     * Runs job on the worker thread and passes its result to done on the UI thread. A call made
     * while busy does not queue: it only re-shows the loading toast and drops the request. Errors
     * never reach done; they end as a toast, and a 401 outside the login page also ends the
     * session.
     */
    void run(String start, Callable<JSONObject> job, Consumer<JSONObject> done) {
        if (closed) return;
        if (busy) {
            if (loadingToast != null) loadingToast.show();
            return;
        }
        busy = true;
        setFeedback("");
        loadingToast = activity.loadingToast(start);
        worker.execute(() -> {
            try {
                JSONObject result = job.call();
                activity.runOnUiThread(() -> {
                    // busy is cleared before done runs, so done can start the next job itself, as
                    // confirmPurchase does with payOrder and many callbacks do with refresh.
                    busy = false;
                    hideLoading();
                    // After close the loading toast is still hidden, but no other UI is touched.
                    if (closed) return;
                    setFeedback("");
                    done.accept(result);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    hideLoading();
                    if (closed) return;
                    setFeedback("");
                    // A 401 means the saved login is no longer accepted; on the login page it is
                    // left as an ordinary error, because no session exists there to end.
                    if (e instanceof PlatformClient.Problem problem
                            && problem.status == 401
                            && !activity.page.equals("login")) {
                        expire();
                        activity.render();
                    }
                    // The toast comes after the re-render so it is not tied to the page that
                    // expire just invalidated.
                    activity.toast(problem(e));
                });
            }
        });
    }

    /**
     * Drops the login locally: clears it from the config file, re-syncs so activity.data reads as
     * logged out, empties every cached list and stops playback. Failures while clearing are
     * ignored, so the in-memory state is reset in every case.
     */
    void expire() {
        try {
            PlatformClient.clearLogin(activity.getFilesDir());
            sync();
        } catch (Exception ignored) {
        }
        me = null;
        catalog = null;
        voices = new JSONArray();
        orders = new JSONArray();
        jobs = new JSONArray();
        usage = new JSONArray();
        stopMedia();
    }

    /**
     * Re-reads the config, then fetches a full account snapshot in one run job: heartbeat,
     * account, voices, orders, clone jobs, usage and, on the buyPackages page, the catalog. It
     * does nothing when logged out, while another job runs or after close.
     */
    void refresh() {
        try {
            sync();
        } catch (Exception e) {
            activity.toast(problem(e));
            return;
        }
        if (!activity.data.loggedIn || busy || closed) return;
        // The token at the start identifies this login; the heartbeat expiry and the fetched
        // results are dropped if a logout or a new login replaced it in the meantime.
        String expectedToken = config.optString("token");
        boolean loadCatalog = activity.page.equals("buyPackages");
        // The loading text says refreshing only when the page already has data; for example, me
        // loaded on the buyPackages page with catalog still null shows the loading text.
        String message = me != null && (!loadCatalog || catalog != null)
                ? "正在刷新…" : "正在加载…";
        run(message, () -> {
            PlatformClient client = new PlatformClient(PlatformClient.load(activity.getFilesDir()));
            // The heartbeat reports whether protection is enabled in the rules preferences and
            // returns a new expiry, which is written into the config below.
            JSONObject heartbeat = client.post("/heartbeat", new JSONObject()
                    .put("protection", activity.getSharedPreferences("rules", Activity.MODE_PRIVATE)
                            .getBoolean("enabled", false))
                    .put("app_version", "0.66"), null);
            // The file is re-read under the PlatformClient class lock, the same lock selectVoice
            // holds, so a concurrent config write is not overwritten with a stale copy.
            synchronized (PlatformClient.class) {
                JSONObject latest = PlatformClient.load(activity.getFilesDir());
                if (latest.optString("token").equals(expectedToken)) {
                    latest.put("expires", heartbeat.getString("expires"));
                    PlatformClient.save(activity.getFilesDir(), latest);
                }
            }
            JSONObject result = client.get("/me");
            // A voices failure is kept as voice_error and the rest of the snapshot still loads; a
            // 401 is rethrown so run ends the session.
            try {
                result.put("voices", client.get("/voices").getJSONArray("items"));
            } catch (PlatformClient.Problem e) {
                if (e.status == 401) throw e;
                result.put("voice_error", e.getMessage());
            }
            // Orders, clone jobs and usage have no such fallback: a failure in any of them fails
            // the whole refresh and keeps the previous data.
            result.put("orders", client.get("/orders").getJSONArray("items"))
                    .put("jobs", client.get("/clones").getJSONArray("items"));
            result.put("usage", client.get("/usage").getJSONArray("items"));
            if (loadCatalog) {
                // A catalog failure is kept as catalog_error so the page can offer a reload; 401
                // is again rethrown.
                try {
                    result.put("catalog", client.get("/packages"));
                } catch (PlatformClient.Problem e) {
                    if (e.status == 401) throw e;
                    result.put("catalog_error", e.getMessage());
                }
            }
            return result;
        }, result -> {
            // sync runs again because a login or logout may have changed the config while the job
            // ran.
            try {
                sync();
            } catch (Exception ignored) {
            }
            if (!config.optString("token").equals(expectedToken)) return;
            me = result;
            // optJSONArray returns null for a missing key, so voices falls back to an empty array;
            // orders, jobs and usage are present in every result because the job put them there.
            voices = result.optJSONArray("voices");
            if (voices == null) voices = new JSONArray();
            voiceError = result.optString("voice_error");
            orders = result.optJSONArray("orders");
            jobs = result.optJSONArray("jobs");
            usage = result.optJSONArray("usage");
            // Catalog fields change only for a refresh started on the buyPackages page, so other
            // refreshes keep the last catalog.
            if (loadCatalog) {
                catalog = result.optJSONObject("catalog");
                catalogError = result.optString("catalog_error");
            }
            // Re-renders only when no input fields are registered, no capture is running and the
            // record page is not shown, so a background refresh does not rebuild a form being
            // typed in, the clone page mid-capture or a playing record.
            if (activity.fields.isEmpty()
                    && !recording
                    && !activity.page.equals("record")) {
                activity.render();
            }
            // Voice errors are toasted only on the pages that list voices; elsewhere they are kept
            // silently in voiceError.
            if (!voiceError.isEmpty()
                    && (activity.page.equals("voice") || activity.page.equals("clone"))) {
                activity.toast(voiceError);
            }
            if (loadCatalog && !catalogError.isEmpty()
                    && activity.page.equals("buyPackages")) {
                activity.toast(catalogError);
            }
        });
    }

    /**
     * Returns true after adding a login prompt when logged out, so page methods can return right
     * after it; when logged in it returns false and leaves column untouched.
     */
    boolean accountRequired(LinearLayout column) {
        if (activity.data.loggedIn) return false;
        activity.note(column, "请先登录平台账号");
        column.addView(activity.action("登录账号", null, AppActivity.GREEN,
                () -> activity.open("login")));
        return true;
    }

    void loginPage() {
        // The old timer points at the send button of the previous build; smsCountdown below starts
        // a new one for the new button.
        if (smsCountdown != null) smsCountdown.cancel();
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1378064, -459783, -459783}));
        LinearLayout top = activity.row();
        activity.pad(top, 12, 4);
        top.addView(activity.iconButton("back", "返回", AppActivity.INK, activity::back));
        activity.root.addView(top);
        LinearLayout root = activity.scroll();
        activity.pad(root, 24, 8);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout content = activity.col();
        // The card is at most 440dp wide and keeps 24dp free on each side of narrow screens, e.g.
        // a 360dp screen gives min(440, 312) = 312dp.
        root.addView(content, new LinearLayout.LayoutParams(
                activity.dp(Math.min(440, activity.getResources().getConfiguration()
                                .screenWidthDp - 48)), -2));
        LinearLayout brand = activity.col();
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        activity.pad(brand, 0, 8);
        ImageView logo = new ImageView(activity);
        // The launcher drawable is looked up by name at run time.
        logo.setImageResource(activity.getResources().getIdentifier(
                "ic_launcher", "drawable", activity.getPackageName()));
        logo.setBackground(activity.shape(Color.WHITE, 0, 19));
        logo.setClipToOutline(true);
        logo.setElevation(activity.dp(5));
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(logo, new LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)));
        activity.gap(brand, 22);
        TextView title = activity.bold("欢迎回到安声", 28, -15253972);
        title.setGravity(Gravity.CENTER);
        brand.addView(title);
        activity.gap(brand, 8);
        TextView subtitle = activity.text("让每一通来电，都更安心。", 14,
                -9337992);
        subtitle.setGravity(Gravity.CENTER);
        brand.addView(subtitle);
        content.addView(brand);
        activity.gap(content, 28);

        LinearLayout card = activity.col();
        activity.pad(card, 20, 22);
        card.setBackground(activity.shape(Color.WHITE, -1904922, 24));
        content.addView(card, new LinearLayout.LayoutParams(-1, -2));
        RadioGroup modes = new RadioGroup(activity);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        activity.pad(modes, 4, 4);
        modes.setBackground(activity.shape(-985614, 0, 14));
        modes.setContentDescription("登录方式");
        RadioButton passwordMode = new RadioButton(activity);
        RadioButton smsMode = new RadioButton(activity);
        passwordMode.setId(View.generateViewId());
        smsMode.setId(View.generateViewId());
        passwordMode.setText("密码登录");
        smsMode.setText("短信验证码");
        for (RadioButton option : new RadioButton[]{passwordMode, smsMode}) {
            // Parsed as (option == smsMode) == smsLogin, so an option is selected exactly when it
            // matches the current mode; in password mode, passwordMode gives false == false, which
            // is true.
            boolean selected = option == smsMode == smsLogin;
            option.setButtonDrawable(null);
            option.setGravity(Gravity.CENTER);
            option.setMinHeight(activity.dp(46));
            option.setTextSize(14);
            option.setTypeface(android.graphics.Typeface.DEFAULT, selected
                    ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            option.setTextColor(selected ? -16741559 : -8813186);
            option.setBackground(activity.shape(
                    selected ? -1 : 0, 0, 11));
            activity.pad(option, 4, 8);
            modes.addView(option, new RadioGroup.LayoutParams(0, -2, 1));
        }
        // The initial check happens before the listener is attached further down, so it does not
        // call loginModeChanged.
        modes.check(smsLogin ? smsMode.getId() : passwordMode.getId());
        card.addView(modes);
        activity.gap(card, 24);

        TextView phoneLabel = activity.bold("手机号", 13, -13349056);
        card.addView(phoneLabel);
        activity.gap(card, 9);
        LinearLayout phoneRow = activity.row();
        activity.pad(phoneRow, 14, 0);
        phoneRow.setMinimumHeight(activity.dp(56));
        card.addView(phoneRow, new LinearLayout.LayoutParams(-1, -2));
        TextView prefix = activity.text("+86", 15, -10193557);
        phoneRow.addView(prefix);
        View prefixDivider = new View(activity);
        prefixDivider.setBackgroundColor(-2299936);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                activity.dp(1), activity.dp(18));
        dividerParams.setMargins(activity.dp(12), 0, activity.dp(12), 0);
        phoneRow.addView(prefixDivider, dividerParams);
        // loginInput registers each field under its key in activity.fields, where restoreFields
        // and loginPageRefresh look values up again.
        EditText phone = loginInput(phoneRow, "phone", "请输入手机号",
                config.optString("phone"), InputType.TYPE_CLASS_PHONE);
        // Eleven characters, the length of a number that matches login's pattern.
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phoneLabel.setLabelFor(phone.getId());
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        activity.gap(card, 20);

        TextView secretLabel = activity.bold(smsLogin ? "验证码" : "密码", 13,
                -13349056);
        card.addView(secretLabel);
        activity.gap(card, 9);
        LinearLayout passwordRow = activity.row();
        activity.pad(passwordRow, 14, 0);
        passwordRow.setMinimumHeight(activity.dp(56));
        card.addView(passwordRow, new LinearLayout.LayoutParams(-1, -2));
        if (!smsLogin) {
            UiIcon lock = new UiIcon(activity, "lock", -8152693);
            LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(
                    activity.dp(20), activity.dp(20));
            lockParams.rightMargin = activity.dp(10);
            passwordRow.addView(lock, lockParams);
        }
        // One slot holds either the SMS code or the password; the two use different keys, so a
        // value restored for one mode is not put into the other.
        EditText password = loginInput(passwordRow, smsLogin ? "sms_code" : "password",
                smsLogin ? "6 位验证码" : "请输入登录密码", "",
                smsLogin ? InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Caps the field at the longest value login accepts for each mode: 6 digits or 128
        // characters.
        password.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(smsLogin ? 6 : 128)});
        secretLabel.setLabelFor(password.getId());
        // Kept out of the view's saved state and out of autofill, so the secret is not stored when
        // the activity saves views.
        password.setSaveEnabled(false);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phone.setNextFocusForwardId(password.getId());
        // The keyboard's done action triggers the same login as the button, with replace false.
        password.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                login(phone, password, false);
                return true;
            }
            return false;
        });
        if (!smsLogin) {
            // iconButton is given an empty action here; the real listener below needs eyeIcon,
            // which exists only after the button is built.
            FrameLayout eye = (FrameLayout) activity.iconButton("eye", "显示密码",
                    -9337992, () -> {
                    });
            UiIcon eyeIcon = (UiIcon) eye.getChildAt(0);
            eye.setOnClickListener(view -> {
                // Swapping the transformation method moves the cursor, so its position is read
                // first and restored; max(0, …) covers getSelectionStart returning -1 when there
                // is no selection.
                boolean masked = password.getTransformationMethod()
                        instanceof PasswordTransformationMethod;
                int selection = password.getSelectionStart();
                password.setTransformationMethod(masked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                password.setSelection(Math.max(0, selection));
                eyeIcon.setSelected(masked);
                eyeIcon.invalidate();
                eye.setContentDescription(masked ? "隐藏密码" : "显示密码");
            });
            passwordRow.addView(eye, new LinearLayout.LayoutParams(
                    activity.dp(48), activity.dp(48)));
        }
        // LoginModeListener forwards the views captured here to loginModeChanged.
        modes.setOnCheckedChangeListener(new LoginModeListener(
                this, smsMode, passwordMode, modes, password, phone));
        if (smsLogin) {
            TextView send = activity.textAction("获取验证码", -16741559, () -> {
                String phoneText = phone.getText().toString().trim();
                // Same mobile pattern as login: 1, then 3–9, then nine digits, e.g. 13812345678
                // passes and 12812345678 fails.
                if (!phoneText.matches("1[3-9][0-9]{9}")) {
                    phone.setError("请输入有效手机号");
                    return;
                }
                // Taps during the cooldown are ignored without a message; the button is also
                // disabled then by smsCountdown.
                if (SystemClock.elapsedRealtime() < smsRetryAt) return;
                run("正在发送验证码…", () -> PlatformClient.sendSms(phoneText), sent -> {
                    // The server's retry_after in seconds sets the cooldown, defaulting to 60 and
                    // never below 1, e.g. retry_after 0 still gives 1000 ms.
                    smsRetryAt = SystemClock.elapsedRealtime()
                            + Math.max(1, sent.optInt("retry_after", 60)) * 1000L;
                    password.setText("");
                    // Re-rendering builds a new send button that smsCountdown disables for the
                    // cooldown; the page check skips this if the user has left the login page.
                    if (activity.page.equals("login")) loginPageRefresh(phone);
                    activity.toast("验证码已发送，5 分钟内有效，请勿告知他人");
                });
            });
            send.setTextSize(13);
            // Grey text while the button is disabled during the countdown, the accent colour once
            // it is enabled.
            send.setTextColor(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled}, new int[0]},
                    new int[]{-16741559, -7233128}));
            send.setMinWidth(activity.dp(102));
            activity.pad(send, 8, 6);
            passwordRow.addView(send);
            smsCountdown(send);
        }
        activity.gap(card, 24);
        status(card);
        // A polite live region makes screen readers announce feedback text when it changes.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout login = activity.action("登录", null, -16741559,
                () -> login(phone, password, false));
        login.setContentDescription("登录并绑定本机");
        login.setMinimumHeight(activity.dp(54));
        activity.ripple(login, -16741559, 0, 14);
        card.addView(login, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(card, 16);
        // The hint line changes with the mode: SMS mode explains automatic registration, password
        // mode points to the SMS option.
        TextView help = activity.text(smsLogin ? "未注册手机号验证成功后将自动注册" : "忘记密码？可切换短信登录或联系管理员", 11, -8153718);
        help.setGravity(Gravity.CENTER);
        help.setLineSpacing(activity.dp(3), 1);
        card.addView(help);
        activity.gap(content, 24);
        LinearLayout safe = activity.row();
        safe.setGravity(Gravity.CENTER);
        safe.addView(new UiIcon(activity, "shield", -8283509),
                new LinearLayout.LayoutParams(activity.dp(15), activity.dp(15)));
        TextView safetyText = activity.text("基础电话功能无需登录", 11, -8284790);
        activity.pad(safetyText, 6, 0);
        safe.addView(safetyText);
        content.addView(safe);
        activity.gap(content, 16);
    }

    // loginPage's login-mode listener; LoginModeListener passes the views it captured.
    void loginModeChanged(RadioButton smsMode,
            RadioButton passwordMode, RadioGroup modes, EditText password, EditText phone,
            RadioGroup modeGroup, int checkedId) {
        // A mode switch during a running job is undone by checking the current button again. That
        // re-check calls this method once more with checkedId equal to current, which skips the
        // toast and returns without changes.
        if (busy) {
            int current = smsLogin ? smsMode.getId() : passwordMode.getId();
            if (checkedId != current) {
                modes.check(current);
                activity.toast("请等待当前操作结束");
            }
            return;
        }
        // The secret is cleared when switching, so a password is not left in the code field or the
        // reverse, then the page is rebuilt with the typed phone kept.
        smsLogin = checkedId == smsMode.getId();
        password.setText("");
        loginPageRefresh(phone);
    }

    /**
     * Builds a borderless input filling the rest of the row, registers it in activity.fields under
     * key, and styles the row, whose fill and border change on focus. A value saved in
     * activity.restoreFields under the same key is used instead of value, so text survives a
     * rebuild.
     */
    EditText loginInput(LinearLayout row, String key, String hint, String value, int inputType) {
        EditText input = new EditText(activity);
        input.setId(View.generateViewId());
        input.setTextSize(16);
        input.setTextColor(-14467280);
        input.setHintTextColor(-6247003);
        input.setHint(hint);
        input.setContentDescription(key.equals("phone") ? "手机号" : hint);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        // Zero minimum widths let the weight-1 layout shrink the field beside the prefix, lock
        // icon and trailing buttons.
        input.setMinWidth(0);
        input.setMinimumWidth(0);
        input.setMinimumHeight(activity.dp(56));
        input.setBackgroundColor(Color.TRANSPARENT);
        activity.pad(input, 0, 10);
        input.setText(activity.restoreFields != null && activity.restoreFields.containsKey(key)
                ? activity.restoreFields.getString(key) : value);
        activity.fields.put(key, input);
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        row.setBackground(activity.shape(
                -459783, -1971484, 13));
        input.setOnFocusChangeListener((view, focused) -> row.setBackground(activity.shape(
                focused ? Color.WHITE : -459783,
                focused ? -11160192 : -1971484, 13)));
        return input;
    }

    // Re-renders the login page and keeps the typed phone number.
    void loginPageRefresh(EditText phoneInput) {
        // The text is read before render because render replaces this view and its entry in
        // activity.fields.
        String value = phoneInput.getText().toString();
        activity.render();
        EditText phone = activity.fields.get("phone");
        if (phone != null) phone.setText(value);
    }

    /**
     * Shows whole seconds rounded up: 59001 ms left gives (59001 + 999) / 1000 = 60, and 1 ms
     * still shows 1 instead of 0. If the cooldown is already over, the button is enabled at once
     * and no timer starts.
     */
    void smsCountdown(TextView send) {
        long left = smsRetryAt - SystemClock.elapsedRealtime();
        if (left <= 0) {
            send.setEnabled(true);
            send.setText("获取验证码");
            return;
        }
        send.setEnabled(false);
        send.setText((left + 999) / 1000 + " 秒后重发");
        // The timer is kept in smsCountdown so loginPage and close can cancel it before its button
        // is discarded.
        smsCountdown = new CountDownTimer(left, 1000) {
            public void onTick(long remaining) {
                send.setText((remaining + 999) / 1000 + " 秒后重发");
            }

            public void onFinish() {
                send.setEnabled(true);
                send.setText("重新获取验证码");
            }
        }.start();
    }

    /**
     * Validates before any request: the phone pattern, then a 6-digit code in SMS mode, or in
     * password mode 12–128 characters without leading or trailing whitespace; a password ending in
     * a space is rejected. replace asks the platform to move the login from another device.
     */
    void login(EditText phone, EditText password, boolean replace) {
        String phoneText = phone.getText().toString().trim();
        String passwordText = password.getText().toString();
        if (!phoneText.matches("1[3-9][0-9]{9}")) {
            phone.setError("请输入有效手机号");
            return;
        }
        // The mode is copied into a local so the request uses the mode that was validated, even if
        // the user switches modes before the worker runs it.
        boolean smsLogin = this.smsLogin;
        if (smsLogin && !passwordText.matches("[0-9]{6}")) {
            password.setError("请输入 6 位短信验证码");
            return;
        }
        if (!smsLogin && (passwordText.length() < 12
                || passwordText.length() > 128
                || !passwordText.equals(passwordText.trim()))) {
            password.setError("密码需为 12–128 位，不能有首尾空格");
            return;
        }
        run("正在登录…", () -> {
            try {
                return PlatformClient.login(activity.getFilesDir(), phoneText, passwordText,
                        Build.MANUFACTURER + " " + Build.MODEL, replace, smsLogin);
            } catch (PlatformClient.Problem e) {
                // device_already_bound becomes a normal result instead of an error, so the success
                // path can ask whether to move the login to this phone; any other Problem still
                // ends as run's error toast.
                if (!e.code.equals("device_already_bound")) throw e;
                return new JSONObject().put("confirm_device", true);
            }
        }, result -> {
            if (result.optBoolean("confirm_device")) {
                setFeedback("需确认换绑设备");
                activity.confirm("改为绑定这台手机？",
                        "原手机会退出登录，并停止平台 AI 接听。", "确认换绑",
                        () -> login(phone, password, true));
                return;
            }
            // The secret is cleared first; sync then picks up the saved login before back leaves
            // the page and refresh loads the account data.
            password.setText("");
            try {
                sync();
            } catch (Exception ignored) {
            }
            activity.hideKeyboard();
            activity.back();
            // trial_granted in the login result selects the message about the first-login trial.
            activity.toast(result.optBoolean("trial_granted") ? "登录成功，首次登录试用已发放" : "登录成功");
            refresh();
        });
    }

    void accountPage() {
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1115918, AppActivity.BG, AppActivity.BG}));
        activity.header("我的", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 8);
        String phone = config.optString("phone");
        // Masks the middle four digits of an 11-digit number, e.g. 13812345678 becomes 138 ****
        // 5678; any other length is shown as stored.
        String maskedPhone = phone.length() == 11
                ? phone.substring(0, 3) + " **** " + phone.substring(7)
                : phone;
        LinearLayout profile = activity.row();
        activity.pad(profile, 16, 12);
        profile.setBackground(activity.shape(
                Color.WHITE, -1904922, 20));
        profile.addView(activity.settingIcon("user", true),
                new LinearLayout.LayoutParams(activity.dp(54), activity.dp(54)));
        LinearLayout profileText = activity.col();
        activity.pad(profileText, 12, 0);
        profileText.addView(activity.bold(
                activity.data.loggedIn ? maskedPhone : "尚未登录", 20, -15253972));
        if (!activity.data.loggedIn) {
            activity.gap(profileText, 7);
            profileText.addView(activity.text("登录后管理通话权益", 12, -9337992));
        }
        profile.addView(profileText, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(profile, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(root, 12);
        status(root);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The account page uses the larger entry style of the package card; logged-out users get a
        // login button in its place.
        if (activity.data.loggedIn) packageCard(root, true);
        else root.addView(activity.action("登录账号", null, AppActivity.GREEN,
                () -> activity.open("login")));
        activity.gap(root, 12);
        LinearLayout card = activity.card(root, Color.WHITE);
        card.setBackground(activity.shape(Color.WHITE, -1904922, 20));
        activity.pad(card, 2, 4);
        if (activity.data.loggedIn) {
            activity.setting(card, "voice", "声音复刻", null, null,
                    () -> activity.open("clone"));
            activity.line(card);
            activity.setting(card, "document", "我的订单", null, null,
                    () -> activity.open("orders"));
            activity.line(card);
        }
        LinearLayout settingsRow = activity.setting(card, "settings", "通用设置", null, null,
                () -> activity.open("settings"));
        // updater is optional; when present it may mark the settings row with a badge.
        if (activity.updater != null) {
            activity.updater.badge(settingsRow, "通用设置");
        }
        if (activity.data.loggedIn) {
            activity.gap(root, 16);
            // Logging out goes through a confirmation dialog that describes its effects before
            // logout runs.
            LinearLayout logout = activity.action("退出登录", "logout",
                    -3916211, () -> activity.confirm("退出登录？",
                            "将关闭本机防护；若已开启呼叫转移，同时注销无人接听转移。保留本地通话记录。",
                            "退出", this::logout));
            logout.setMinimumHeight(activity.dp(54));
            activity.ripple(logout, -3916211, 0, 16);
            root.addView(logout, new LinearLayout.LayoutParams(-1, -2));
        }
        activity.gap(root, 12);
    }

    /**
     * Shows usable minutes as minutes_remaining minus minutes_reserved, floored at zero: 120
     * remaining with 30 reserved shows 90, and 10 with 30 shows 0. A dash is shown while me is
     * null. entry chooses the large banded card with a row link; otherwise a compact card with a
     * text link is built.
     */
    void packageCard(LinearLayout parent, boolean entry) {
        if (entry) {
            LinearLayout card = activity.card(parent, AppActivity.PALE);
            activity.pad(card, 20, 12);
            GradientDrawable cardBand = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{-1968663, -853259});
            cardBand.setCornerRadius(activity.dp(20));
            cardBand.setStroke(activity.dp(1), -3348522);
            card.setBackground(cardBand);
            card.addView(activity.text("当前可用通话额度", 13, -11109788));
            activity.gap(card, 6);
            card.addView(activity.bold(me == null ? "—" : Math.max(0,
                            me.optInt("minutes_remaining")
                                    - me.optInt("minutes_reserved")) + " 分钟",
                    32, -15253972));
            activity.gap(card, 4);
            if (me != null) {
                card.addView(activity.text("已占用 " + me.optInt("minutes_reserved")
                        + " 分钟", 12, -11109788));
                // An account without service_ready gets a note that the platform voice service is
                // not enabled yet.
                if (!me.optBoolean("service_ready")) {
                    activity.gap(card, 6);
                    card.addView(activity.text("平台语音服务尚未启用", 12, -7641304));
                }
            }
            activity.gap(card, 10);
            View divider = new View(activity);
            divider.setBackgroundColor(-3348522);
            card.addView(divider, new LinearLayout.LayoutParams(-1, activity.dp(1)));
            LinearLayout row = activity.row();
            row.setMinimumHeight(activity.dp(48));
            activity.ripple(row, 0, 0, 10);
            row.addView(activity.bold("套餐与用量", 14, -16741559),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new UiIcon(activity, "next", -16741559),
                    new LinearLayout.LayoutParams(activity.dp(16), activity.dp(18)));
            activity.click(row, "套餐与用量", () -> activity.open("packages"));
            card.addView(row);
            purchaseEntry(card);
        } else {
            LinearLayout card = activity.card(parent, entry
                    ? AppActivity.PALE : Color.WHITE);
            activity.pad(card, 14, 12);
            activity.note(card, "当前可用通话额度");
            card.addView(activity.bold(me == null ? "—"
                    : Math.max(0, me.optInt("minutes_remaining")
                            - me.optInt("minutes_reserved")) + " 分钟", 27, AppActivity.INK));
            if (me != null) {
                activity.note(card, "已占用 " + me.optInt("minutes_reserved") + " 分钟"
                        + (me.optBoolean("service_ready") ? "" : " · 平台语音服务尚未启用"));
            }
            card.addView(activity.textAction("套餐与用量", AppActivity.GREEN,
                    () -> activity.open("packages")));
            purchaseEntry(card);
        }
    }

    void purchaseEntry(LinearLayout card) {
        // Buying is offered only when the account reports has_app_packages; while me is null
        // nothing is added.
        if (me == null || !me.optBoolean("has_app_packages")) return;
        activity.gap(card, 8);
        card.addView(activity.action("购买套餐", null, AppActivity.GREEN,
                () -> activity.open("buyPackages")));
    }

    void packagesPage() {
        activity.header("套餐与用量", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 8);
        if (accountRequired(root)) return;
        status(root);
        // Until the first refresh completes only the feedback line shows, because packageContents
        // needs me.
        if (me != null) packageContents(activity, root, me);
    }

    /**
     * Static and given me explicitly, so it depends only on its arguments. It draws the balance
     * card, a link to the usage details and one card per entitlement, or an empty card when there
     * are none.
     */
    static void packageContents(AppActivity activity, LinearLayout root, JSONObject me) {
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1115918, AppActivity.BG, AppActivity.BG}));
        LinearLayout hero = activity.card(root, AppActivity.PALE);
        activity.pad(hero, 20, 20);
        GradientDrawable balanceBand = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{-2165787, -984332});
        balanceBand.setCornerRadius(activity.dp(24));
        balanceBand.setStroke(activity.dp(1), -3348522);
        hero.setBackground(balanceBand);
        hero.addView(activity.text("当前可用通话额度", 13, -10455189));
        activity.gap(hero, 12);
        String minutes = Math.max(0, me.optInt("minutes_remaining")
                - me.optInt("minutes_reserved")) + " 分钟";
        SpannableString amount = new SpannableString(minutes);
        // Shrinks the last two characters, the unit after the number, to 40% of the number's size.
        amount.setSpan(new RelativeSizeSpan(0.4f), minutes.length() - 2,
                minutes.length(), 0);
        TextView balance = activity.bold(minutes, 42, -15253972);
        balance.setText(amount);
        hero.addView(balance);
        activity.gap(hero, 10);
        hero.addView(activity.text("已占用 " + me.optInt("minutes_reserved")
                + " 分钟", 12, -10455189));
        if (me.optBoolean("has_app_packages")) {
            activity.gap(hero, 20);
            LinearLayout buy = activity.action("购买套餐", null, -16741559,
                    () -> {
                // On a real phone the purchase page opens; otherwise the preview notice is shown.
                if (activity.realPhone()) activity.open("buyPackages");
                else activity.previewNotice();
            });
            buy.setMinimumHeight(activity.dp(52));
            activity.ripple(buy, -16741559, 0, 14);
            hero.addView(buy, new LinearLayout.LayoutParams(-1, -2));
        }

        activity.gap(root, 14);
        LinearLayout usageEntry = activity.card(root, Color.WHITE);
        usageEntry.setBackground(activity.shape(Color.WHITE, -1905691, 18));
        activity.setting(usageEntry, "document", "查看通话用量明细", null, null, () -> {
            if (activity.realPhone()) activity.open("usage");
            else activity.previewNotice();
        });
        activity.gap(root, 8);
        activity.label(root, "我的套餐");
        JSONArray entitlements = me.optJSONArray("entitlements");
        // The empty-state hint depends on whether packages can be bought in the app or must be
        // enabled by an administrator.
        if (entitlements == null || entitlements.length() == 0) {
            LinearLayout empty = activity.card(root, Color.WHITE);
            empty.setBackground(activity.shape(Color.WHITE, -1905691, 20));
            activity.empty(empty, "暂无通话权益",
                    me.optBoolean("has_app_packages") ? "购买套餐后自动开通" : "联系管理员开通套餐");
        }
        if (entitlements != null) {
            for (int index = 0; index < entitlements.length(); index += 1) {
                JSONObject item = entitlements.optJSONObject(index);
                String status = item.optString("status");
                boolean active = status.equals("active");
                boolean queued = status.equals("queued");
                LinearLayout card = activity.card(root, Color.WHITE);
                activity.pad(card, 18, 18);
                card.setBackground(activity.shape(Color.WHITE,
                        active ? -3348522 : -1905691, 20));
                LinearLayout header = activity.row();
                header.setGravity(Gravity.TOP);
                header.addView(activity.bold(item.optString("title"), 17, -15253972),
                        new LinearLayout.LayoutParams(0, -2, 1));
                TextView badge = activity.text(state(status), 11,
                        active ? -16741559
                                : queued ? -12685416 : -10455189);
                activity.pad(badge, 9, 6);
                badge.setBackground(activity.shape(
                        active ? -1509651 : queued ? -1182470 : -986127, 0, 8));
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                badgeParams.leftMargin = activity.dp(12);
                header.addView(badge, badgeParams);
                card.addView(header);

                activity.gap(card, 16);
                // Remaining is total minus used, floored at zero; an active entitlement also
                // subtracts reserved minutes. For total 300, used 100, reserved 20: active shows
                // 180 usable, queued shows 200 remaining.
                int remaining = Math.max(0, item.optInt("total") - item.optInt("used"));
                if (active) remaining = Math.max(0, remaining - item.optInt("reserved"));
                card.addView(activity.bold((active ? "可用 " : "剩余 ") + remaining + " 分钟", 24,
                        active ? -15253972 : -10455189));
                activity.gap(card, 8);
                card.addView(activity.text("共 " + item.optInt("total") + " 分钟 · 已用 "
                        + item.optInt("used") + " 分钟", 12, -10455189));
                if (active && item.optInt("reserved") > 0) {
                    activity.gap(card, 6);
                    card.addView(activity.text("已占用 " + item.optInt("reserved") + " 分钟", 12, -10455189));
                }
                activity.gap(card, 14);
                activity.line(card);
                activity.gap(card, 12);
                // A null expires means a queued package waiting for the current one or a date not
                // yet confirmed; otherwise the expiry is shown in local time via displayTime.
                String footer = item.isNull("expires") ? queued ? "当前套餐用完或到期后启用" : "有效期待确认"
                        : "到期：" + displayTime(item.optString("expires"));
                TextView expiry = activity.text(footer, 12, -10455189);
                expiry.setLineSpacing(activity.dp(3), 1);
                card.addView(expiry);
                activity.gap(root, 12);
            }
        }
        activity.gap(root, 8);
    }

    void buyPackagesPage() {
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1378321, AppActivity.BG, AppActivity.BG}));
        activity.header("购买套餐", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 8);
        if (accountRequired(root)) return;
        status(root);
        activity.pad(feedback, 4, 0);
        // A catalog error shows only a reload action; refresh fetches the catalog again because
        // this page is open.
        if (!catalogError.isEmpty()) {
            root.addView(activity.textAction("重新加载", AppActivity.GREEN, this::refresh));
            return;
        }
        // A null catalog has not been fetched yet, so the page stays blank until refresh
        // re-renders it.
        if (catalog == null) return;
        JSONArray items = catalog.optJSONArray("items");
        if (items == null || items.length() == 0) {
            activity.empty(root, "暂无可购套餐", "套餐上架后会显示在这里");
            return;
        }
        // Without payment_enabled every buy button is greyed out and disabled, but the packages
        // are still listed.
        boolean enabled = catalog.optBoolean("payment_enabled");
        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            LinearLayout card = activity.card(root, Color.WHITE);
            activity.pad(card, 20, 20);
            card.setBackground(activity.shape(Color.WHITE, -2167837, 24));
            LinearLayout header = activity.row();
            header.addView(activity.bold(item.optString("name"), 19, -15253972),
                    new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout badge = new FrameLayout(activity);
            badge.setBackground(activity.shape(-1181455, 0, 12));
            badge.addView(new UiIcon(activity, "shield", -16741559),
                    new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    activity.dp(40), activity.dp(40));
            badgeParams.leftMargin = activity.dp(12);
            header.addView(badge, badgeParams);
            card.addView(header);

            activity.gap(card, 18);
            LinearLayout minutesPanel = activity.col();
            activity.pad(minutesPanel, 16, 18);
            minutesPanel.setBackground(activity.shape(-984845, 0, 16));
            String minutes = item.optInt("minutes") + " 分钟";
            SpannableString value = new SpannableString(minutes);
            // Shrinks the two-character unit to 46% of the number's size.
            value.setSpan(new RelativeSizeSpan(0.46f), minutes.length() - 2,
                    minutes.length(), 0);
            TextView big = activity.bold(minutes, 36, -15253972);
            big.setText(value);
            minutesPanel.addView(big);
            activity.gap(minutesPanel, 10);
            minutesPanel.addView(activity.text("启用后 " + item.optInt("days")
                    + " 天有效", 12, -10453653));
            card.addView(minutesPanel, new LinearLayout.LayoutParams(-1, -2));

            activity.gap(card, 20);
            TextView priceText = activity.bold(price(item.optLong("price_cents")), 28,
                    -15253972);
            LinearLayout buy = activity.action("立即购买", null,
                    enabled ? -16741559 : -1840154, () -> confirmPurchase(item));
            buy.setMinimumHeight(activity.dp(52));
            activity.ripple(buy, enabled ? -16741559 : -1840154, 0, 14);
            ((TextView) buy.getChildAt(0)).setTextColor(
                    enabled ? -1 : -8153206);
            buy.setEnabled(enabled);
            LinearLayout footer = activity.row();
            // Price and button share one row only on screens at least 360dp wide with font scale
            // at most 1.15; otherwise they stack so the price has the full width.
            boolean roomyText = activity.getResources().getConfiguration().screenWidthDp >= 360
                    && !(activity.getResources().getConfiguration().fontScale > 1.15f);
            if (roomyText) {
                footer.addView(priceText, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(-2, -2);
                buyParams.leftMargin = activity.dp(12);
                footer.addView(buy, buyParams);
            } else {
                footer.setOrientation(LinearLayout.VERTICAL);
                footer.addView(priceText, new LinearLayout.LayoutParams(-1, -2));
                activity.gap(footer, 14);
                footer.addView(buy, new LinearLayout.LayoutParams(-1, -2));
            }
            card.addView(footer, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(root, 16);
        }
        root.addView(activity.textAction("查看我的订单", -11109788,
                () -> activity.open("orders")));
        activity.gap(root, 16);
    }

    /**
     * Formats cents as yuan with two decimals, e.g. 1990 gives ¥19.90 and 5 gives ¥0.05;
     * Locale.CHINA fixes the decimal separator.
     */
    static String price(long cents) {
        return String.format(Locale.CHINA, "¥%.2f", cents / 100.0);
    }

    /**
     * Shows the package, its validity and price for confirmation, then creates an order for the
     * package id and version. A new idempotency key is made for each confirmation and sent with
     * the create request.
     */
    void confirmPurchase(JSONObject item) {
        if (busy) return;
        activity.confirm("确认购买", item.optString("name") + "\n"
                + item.optInt("minutes") + " 分钟 · 启用后 "
                + item.optInt("days") + " 天有效\n需支付 "
                + price(item.optLong("price_cents")) + "\n已有套餐时，新套餐将排队启用。",
                "支付宝支付", () -> {
                    String idempotency = UUID.randomUUID().toString();
                    run("正在创建订单…", () -> new PlatformClient(PlatformClient.load(activity.getFilesDir()))
                            .post("/orders", new JSONObject()
                                    .put("package_id", item.getLong("id"))
                                    .put("package_version", item.getInt("version")), idempotency), order -> {
                                // The orders page is pushed and shown before payment starts, so
                                // the new pending order is on screen whatever the payment outcome.
                                activity.backstack.push(activity.page);
                                activity.page = "orders";
                                activity.render();
                                payOrder(order.optString("id"));
                            });
                });
    }

    /**
     * Runs in one worker job: prepare the order, set the payment SDK environment from the sandbox
     * flag, run PayTask.payV2, then ask the platform to check the order. payV2 blocks until the
     * payment screen returns, which is why it runs on the worker. The check runs whatever the SDK
     * reported, so the shown status comes from the platform.
     */
    void payOrder(String id) {
        run("正在加载支付…", () -> {
            PlatformClient client = new PlatformClient(PlatformClient.load(activity.getFilesDir()));
            JSONObject prepared = client.post("/orders/" + PlatformClient.identifier(id)
                    + "/pay", new JSONObject(), null);
            EnvUtils.setEnv(prepared.optBoolean("sandbox") ? EnvUtils.EnvEnum.SANDBOX
                    : EnvUtils.EnvEnum.ONLINE);
            Map<String, String> result = new PayTask(activity)
                    .payV2(prepared.getString("order_string"), true);
            JSONObject checked = client.post("/orders/" + PlatformClient.identifier(id)
                    + "/check", new JSONObject(), null);
            // The SDK's resultStatus is attached to the platform's answer only to choose the
            // message for unpaid orders.
            checked.put("sdk_status", result.get("resultStatus"));
            return checked;
        }, order -> {
            String status = order.optString("status");
            // Message order: paid, then closed, then a resultStatus of 6001 selects the cancelled
            // message; anything else is treated as unconfirmed and asks the user to check the
            // order before paying again.
            activity.toast(status.equals("paid") ? "支付成功，套餐已开通"
                    : status.equals("closed") ? "订单已关闭"
                    : order.optString("sdk_status").equals("6001")
                    ? "已取消支付，可在订单中继续付款"
                    : "支付结果确认中，请稍后查询订单，避免重复付款");
            refresh();
        });
    }

    /**
     * Asks the platform to re-check one order; pending gets a retry hint, any other status its
     * label from state, and refresh reloads the lists.
     */
    void checkPayment(String id) {
        run("正在查询支付结果…", () -> new PlatformClient(PlatformClient.load(activity.getFilesDir()))
                .post("/orders/" + PlatformClient.identifier(id) + "/check",
                        new JSONObject(), null), order -> {
                    activity.toast(order.optString("status").equals("pending") ? "尚未确认到账，请稍后重试"
                            : state(order.optString("status")));
                    refresh();
                });
    }

    /**
     * Asks for confirmation, then deletes the order on the server; busy blocks a second delete
     * while a job is running.
     */
    void deleteOrder(JSONObject order) {
        if (busy) return;
        String id = order.optString("id");
        activity.confirm("删除订单？", order.optString("title") + " · "
                        + price(order.optLong("amount_cents")) + "\n删除后将从我的订单中移除。",
                "删除", () -> run("正在删除订单…", () -> new PlatformClient(
                                PlatformClient.load(activity.getFilesDir()))
                                .post("/orders/" + PlatformClient.identifier(id)
                                        + "/delete", new JSONObject(), null),
                        result -> {
                            // Removes the order from the cached list at once, iterating backwards
                            // so a removal does not shift indexes still to be visited; refresh
                            // then brings the server's list.
                            for (int index = orders.length() - 1; index >= 0; index -= 1) {
                                if (id.equals(orders.optJSONObject(index).optString("id"))) orders.remove(index);
                            }
                            activity.render();
                            activity.toast("订单已删除");
                            refresh();
                        }));
    }

    /**
     * Converts an ISO-8601 timestamp with offset to the device's zone as yyyy-MM-dd HH:mm. An
     * empty or malformed string, which optString yields for a missing key, returns the pending
     * text instead of throwing.
     */
    static String displayTime(String offset) {
        try {
            return OffsetDateTime.parse(offset)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception e) {
            return "待确认";
        }
    }

    void recordsPage() {
        if (!activity.data.loggedIn) {
            // Logged out, the list is built empty and accountRequired adds the login prompt to it.
            accountRequired(activity.recordList("", Collections.emptyList(),
                    "", this::refresh));
            return;
        }
        String userId = config.optString("user_id");
        // Keyed by session id in insertion order: platform usage items go in first, skipping ones
        // deleted locally, and local records fill in only ids the platform did not return, so a
        // session present in both keeps the platform item.
        Map<String, JSONObject> records = new LinkedHashMap<>();
        for (int index = 0; usage != null && index < usage.length(); index += 1) {
            JSONObject usageItem = usage.optJSONObject(index);
            if (usageItem != null
                    && !ProtectionRecord.deleted(activity, userId,
                            usageItem.optString("id"))) {
                records.put(usageItem.optString("id"), usageItem);
            }
        }
        // Add local records that the platform usage list does not contain.
        for (JSONObject local : ProtectionRecord.local(activity, userId)) {
            if (!records.containsKey(local.optString("id"))) {
                records.put(local.optString("id"), local);
            }
        }
        List<JSONObject> ordered = new ArrayList<>(records.values());
        // Sorted newest first by recordTime, then capped at 100: 130 merged records show the 100
        // most recent.
        ordered.sort((left, right) -> Long.compare(
                recordTime(right, userId), recordTime(left, userId)));
        List<JSONObject> visible = ordered.subList(0, Math.min(100, ordered.size()));
        List<String> ids = new ArrayList<>();
        for (JSONObject usageItem : visible) ids.add(usageItem.optString("id"));
        LinearLayout root = activity.recordList(userId, ids, "最近 100 条", this::refresh);
        status(root);
        // No records while me is still null means the first refresh is pending, so no empty
        // message is shown yet.
        if (visible.isEmpty() && me == null) return;
        if (visible.isEmpty()) {
            activity.empty(root, "暂无防护记录", "AI 接听后可在这里查看");
            return;
        }
        for (JSONObject usageItem : visible) {
            // A local record supplies the number and exact start time; platform-only items show no
            // number and the platform start time.
            JSONObject local = ProtectionRecord.find(activity, userId, usageItem.optString("id"));
            String number = local == null ? "" : local.optString("number");
            String time = local == null ? displayTime(usageItem.optString("started"))
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .format(new Date(local.optLong("started")));
            // Platform-only items show AI time from the usage seconds; local items show call time,
            // or a pending text when seconds is missing or negative.
            String duration = local == null ? "AI 时长 " + ProtectionRecord.duration(usageItem.optLong("seconds"))
                    : local.optLong("seconds", -1) < 0 ? "通话时长待确认"
                    : "通话时长 " + ProtectionRecord.duration(local.optLong("seconds"));
            activity.protectionRecordRow(root, number.isEmpty() ? "号码未记录"
                            : UiState.format(number), time + " · " + duration,
                    userId, usageItem.optString("id"),
                    () -> openRecord(userId, usageItem.optString("id")));
            activity.line(root);
        }
    }

    /**
     * Uses the local start in epoch milliseconds when positive, otherwise parses the platform
     * started string; a record with neither sorts as 0, after every timed record.
     */
    long recordTime(JSONObject usageItem, String userId) {
        JSONObject local = ProtectionRecord.find(activity, userId, usageItem.optString("id"));
        if (local != null && local.optLong("started") > 0) return local.optLong("started");
        try {
            return OffsetDateTime.parse(usageItem.optString("started")).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    void openRecord(String userId, String sessionId) {
        // recordPage reads these two fields, so they must be set before the page opens.
        activity.recordUser = userId;
        activity.recordId = sessionId;
        activity.open("record");
    }

    /**
     * Adds a link for each protection session that matches one call-log entry. It needs a login
     * and READ_CALL_LOG, reads the entry's number, date and type by _ID, and matches only incoming
     * calls. A RuntimeException while querying, such as a SecurityException, is swallowed so the
     * row renders without links.
     */
    void historyLink(LinearLayout row, long callId) {
        if (!activity.data.loggedIn || activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        String userId = config.optString("user_id");
        try (Cursor cursor = activity.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE},
                CallLog.Calls._ID + "=?", new String[]{Long.toString(callId)}, null)) {
            // Column 2 is TYPE, by the order of the projection above.
            if (cursor == null || !cursor.moveToFirst()
                    || cursor.getInt(2) != CallLog.Calls.INCOMING_TYPE) return;
            for (String sessionId : ProtectionRecord.matching(activity, userId,
                    cursor.getString(0), cursor.getLong(1))) {
                activity.setting(row, "shield", "查看防护详情", "AI 接听的录音与对话",
                        null, () -> openRecord(userId, sessionId));
            }
        } catch (RuntimeException ignored) {
        }
    }

    void recordPage() {
        activity.root.setBackgroundColor(-788491);
        activity.header("防护详情", "刷新", activity::render);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 12);
        String userId = activity.recordUser;
        String sessionId = activity.recordId;
        // The record must belong to the signed-in user, have an id and not be deleted locally;
        // otherwise only an unavailable message is shown.
        if (!activity.data.loggedIn || !userId.equals(config.optString("user_id"))
                || sessionId.isEmpty()
                || ProtectionRecord.deleted(activity, userId, sessionId)) {
            activity.empty(root, "记录不可用", "请返回防护记录查看");
            return;
        }
        JSONObject local = ProtectionRecord.find(activity, userId, sessionId);
        JSONObject remote = null;
        // Scans every usage item for the session; if an id were repeated, the last match would be
        // used.
        for (int index = 0; usage != null && index < usage.length(); index += 1) {
            if (sessionId.equals(usage.optJSONObject(index).optString("id"))) {
                remote = usage.optJSONObject(index);
            }
        }
        String number = local == null ? "" : local.optString("number");
        root.addView(activity.bold(number.isEmpty() ? "号码未记录" : UiState.format(number),
                26, AppActivity.INK));
        // The local start time wins when positive, then the platform start, then a not-recorded
        // text.
        String time = local != null && local.optLong("started") > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(local.optLong("started")))
                : remote == null ? "时间未记录" : displayTime(remote.optString("started"));
        activity.note(root, time + " · AI 接听");
        activity.gap(root, 14);

        LinearLayout media = activity.card(root, Color.WHITE);
        activity.pad(media, 18, 16);
        media.addView(activity.bold("通话录音", 18, AppActivity.INK));
        File playback;
        try {
            // If media rejects the record with IllegalArgumentException, the page stops here and
            // no transcript section is added.
            playback = ProtectionRecord.media(activity, userId, sessionId, ".wav");
        } catch (IllegalArgumentException e) {
            activity.note(media, "此记录未保存录音");
            return;
        }
        // The file must hold more than the 44 bytes that recordPlayer subtracts as the header;
        // such files are played at 24000 Hz.
        boolean hasPlayback = playback.isFile() && playback.length() > 44;
        if (hasPlayback) recordPlayer(media, playback, 24000);

        TextView mediaStatus = activity.text(hasPlayback ? ""
                : "正在读取录音…", 14, AppActivity.MUTED);
        mediaStatus.setVisibility(hasPlayback ? View.GONE : View.VISIBLE);
        media.addView(mediaStatus);

        activity.gap(root, 24);
        root.addView(activity.bold("对话文本", 18, AppActivity.INK));
        activity.gap(root, 18);
        LinearLayout transcript = activity.col();
        root.addView(transcript, new LinearLayout.LayoutParams(-1, -2));
        transcript.addView(activity.text("正在读取…", 14, AppActivity.MUTED));
        boolean finalHasPlayback = hasPlayback;
        // File reads run on the worker. Old-format audio is searched for only when there is no
        // current recording, and used only if exactly one file matches.
        worker.execute(() -> {
            File playbackAudio = null;
            if (!finalHasPlayback) {
                try {
                    List<File> legacy = ProtectionRecord.legacyAudio(activity, userId, sessionId);
                    playbackAudio = legacy.size() == 1 ? legacy.get(0) : null;
                } catch (IOException ignored) {
                }
            }
            JSONObject stored = null;
            boolean failed = false;
            try {
                File transcriptFile = ProtectionRecord.media(activity, userId, sessionId, ".json");
                if (transcriptFile.isFile()) {
                    // Transcripts over 4,000,000 bytes are refused instead of being read into
                    // memory, and show the read-failure message.
                    if (transcriptFile.length() > 4_000_000L) {
                        throw new IOException("Record too large");
                    }
                    stored = new JSONObject(new String(
                            Files.readAllBytes(transcriptFile.toPath()), StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                failed = true;
            }
            File fallbackAudio = playbackAudio;
            JSONObject transcriptValue = stored;
            boolean transcriptFailed = failed;
            activity.runOnUiThread(() -> {
                // Results are applied only if the same record page is still shown: not closed,
                // same page name, same body view, same session and user, so a late result cannot
                // fill a newer page.
                if (closed || !activity.page.equals("record") || activity.body != root
                        || !sessionId.equals(activity.recordId)
                        || !userId.equals(config.optString("user_id"))) return;
                if (!finalHasPlayback) {
                    // Old-format audio is labelled as holding only the caller's side and is played
                    // at 16000 Hz.
                    mediaStatus.setText(fallbackAudio == null ? "此记录未保存录音"
                            : "旧版录音仅包含来电方声音");
                    if (fallbackAudio != null) {
                        recordPlayer(media, fallbackAudio, 16000);
                    }
                }
                transcript.removeAllViews();
                JSONArray turns = transcriptValue == null
                        ? null : transcriptValue.optJSONArray("turns");
                // audio_failed in the transcript adds a note under the recording that parts of it
                // were not saved.
                if (transcriptValue != null
                        && transcriptValue.optBoolean("audio_failed")) {
                    activity.note(media, "部分录音未能保存");
                }
                // With no turns the note gives the cause: read failure, no transcript file, or a
                // file without recognised text.
                if (turns == null || turns.length() == 0) {
                    activity.note(transcript, transcriptFailed
                            ? "文字记录读取失败，请返回后重试"
                            : transcriptValue == null ? "此记录未保存文字" : "未收到可保存的识别结果");
                    return;
                }
                // complete and limited flags each add a note above the turns when parts are
                // missing or the per-call text limit was reached.
                if (!transcriptValue.optBoolean("complete")) {
                    activity.note(transcript, "部分内容可能未保存");
                }
                if (transcriptValue.optBoolean("limited")) {
                    activity.note(transcript, "已达到单通文字保存上限");
                }
                for (int index = 0; index < turns.length(); index += 1) {
                    JSONObject turn = turns.optJSONObject(index);
                    if (turn == null) continue;
                    boolean caller = turn.optString("role").equals("caller");
                    // interrupted takes precedence over the final flag when labelling a turn.
                    String source = turn.optBoolean("interrupted") ? " · 回复被打断"
                            : turn.optBoolean("final") ? "" : " · 文本未完成";
                    // The label shows the turn's ms in whole seconds, e.g. 12500 ms becomes 12
                    // seconds.
                    activity.conversationTurn(transcript, caller,
                            (caller ? "来电方" : "小安") + " · 约 "
                                    + ProtectionRecord.duration(turn.optLong("ms") / 1000)
                                    + source,
                            turn.optString("text"));
                }
            });
        });
    }

    /**
     * Adds a play button, elapsed text and seek bar for one WAV file and plays it through the
     * shared player with recordPlayback set. prepared is a one-element array so the listeners and
     * tick can change it; it stays false until the current player is prepared, and the seek bar
     * stays disabled until then.
     */
    void recordPlayer(LinearLayout media, File file, int sampleRate) {
        activity.gap(media, 14);
        LinearLayout controls = activity.row();
        FrameLayout button = (FrameLayout) activity.iconButton("record-play",
                "播放录音", Color.WHITE, null);
        activity.ripple(button, AppActivity.GREEN, 0, 24);
        controls.addView(button, new LinearLayout.LayoutParams(
                activity.dp(48), activity.dp(48)));
        UiIcon glyph = (UiIcon) button.getChildAt(0);
        // Derives the button state from its label: the loading label disables and dims it, and
        // only the pause label sets the glyph selected.
        java.util.function.Consumer<String> setState = label -> {
            button.setContentDescription(label);
            button.setEnabled(!label.equals("正在加载…"));
            button.setAlpha(button.isEnabled() ? 1f : .5f);
            glyph.setSelected(label.equals("暂停播放"));
            glyph.invalidate();
        };
        // The initial total assumes 16-bit mono PCM after a 44-byte header: a 24000 Hz file of 44
        // + 960000 bytes gives 960000 / 48000 = 20 seconds.
        TextView elapsed = activity.text("00:00 / "
                + ProtectionRecord.duration((file.length() - 44) / (sampleRate * 2)),
                13, AppActivity.MUTED);
        elapsed.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        controls.addView(elapsed, new LinearLayout.LayoutParams(
                0, activity.dp(48), 1));
        media.addView(controls);
        android.widget.SeekBar seek = new android.widget.SeekBar(activity);
        seek.setContentDescription("录音播放进度");
        seek.setEnabled(false);
        seek.setProgressTintList(ColorStateList.valueOf(AppActivity.GREEN));
        seek.setThumbTintList(ColorStateList.valueOf(AppActivity.GREEN));
        media.addView(seek, new LinearLayout.LayoutParams(-1, activity.dp(48)));

        boolean[] prepared = {false};
        // Copies the player position into the seek bar and elapsed text; it does nothing unless
        // this record player is prepared.
        Runnable tick = () -> {
            if (!recordPlayback || player == null || !prepared[0]) return;
            int position = player.getCurrentPosition();
            seek.setProgress(position);
            elapsed.setText(ProtectionRecord.duration(position / 1000) + " / "
                    + ProtectionRecord.duration(player.getDuration() / 1000));
        };
        seek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar seekBar,
                    int progress, boolean fromUser) {
                // Only user drags seek, and only once prepared; setProgress calls from the tick
                // arrive with fromUser false and are ignored.
                if (!fromUser || !recordPlayback || player == null || !prepared[0]) return;
                player.seekTo(progress);
                elapsed.setText(ProtectionRecord.duration(progress / 1000) + " / "
                        + ProtectionRecord.duration(player.getDuration() / 1000));
            }

            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
        });
        button.setOnClickListener(ignored -> {
            AudioManager audio = activity.getSystemService(AudioManager.class);
            // Playback is refused while the phone is in a call or a communication session.
            if (audio.getMode() == AudioManager.MODE_IN_CALL
                    || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                activity.toast("请在通话结束后播放录音");
                return;
            }
            // While the player is preparing, taps do nothing.
            if (recordPlayback && player != null && !prepared[0]) return;
            // A playing record pauses on tap; the next tap resumes it further down.
            if (recordPlayback && player != null && player.isPlaying()) {
                player.pause();
                setState.accept("继续播放");
                return;
            }
            // A preview from play occupies the shared player, so it is stopped before record
            // playback starts.
            if (!recordPlayback && player != null) stopMedia();
            // The focus request is built once and reused until stopMedia abandons and clears it; a
            // negative focus change pauses a prepared player.
            if (playbackFocus == null) {
                playbackFocus = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(change -> {
                            if (change < 0 && recordPlayback && player != null && prepared[0]) {
                                player.pause();
                                setState.accept("继续播放");
                            }
                        })
                        .build();
            }
            // Without granted focus nothing plays, and the player state is left unchanged.
            if (audio.requestAudioFocus(playbackFocus)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                activity.toast("当前无法播放录音，请稍后重试");
                return;
            }
            if (recordPlayback && player != null) {
                // A player resting within 50 ms of its end starts again from the beginning instead
                // of finishing at once.
                if (player.getCurrentPosition() >= player.getDuration() - 50) {
                    player.seekTo(0);
                }
                player.start();
                setState.accept("暂停播放");
                return;
            }
            player = new MediaPlayer();
            recordPlayback = true;
            MediaPlayer current = player;
            setState.accept("正在加载…");
            try {
                current.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                current.setDataSource(file.getAbsolutePath());
                current.setOnPreparedListener(ready -> {
                    // Each listener compares against the current player field and ignores
                    // callbacks from a player that stopMedia has already replaced.
                    if (player != ready) return;
                    prepared[0] = true;
                    seek.setMax(ready.getDuration());
                    seek.setEnabled(true);
                    ready.start();
                    setState.accept("暂停播放");
                    // The tick reschedules itself every 250 ms until recordPlayback is cleared or
                    // another player takes over; stopMedia also removes it.
                    playbackTick = new Runnable() {
                        public void run() {
                            if (!recordPlayback || player != ready) return;
                            tick.run();
                            mediaHandler.postDelayed(this, 250);
                        }
                    };
                    mediaHandler.post(playbackTick);
                });
                current.setOnCompletionListener(done -> {
                    if (player == done) {
                        setState.accept("重新播放");
                        seek.setProgress(seek.getMax());
                    }
                });
                // Returning true marks the error handled, so MediaPlayer does not follow it with a
                // completion callback.
                current.setOnErrorListener((failed, what, extra) -> {
                    if (player != failed) return true;
                    stopRecordPlayback();
                    prepared[0] = false;
                    seek.setEnabled(false);
                    setState.accept("重试播放");
                    activity.toast("录音无法播放");
                    return true;
                });
                current.prepareAsync();
            } catch (Exception e) {
                stopRecordPlayback();
                setState.accept("重试播放");
                activity.toast("录音无法播放");
            }
        });
    }

    /**
     * Stops media only when it belongs to record playback, leaving a running preview alone.
     */
    void stopRecordPlayback() {
        if (recordPlayback) stopMedia();
    }

    void usagePage() {
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1115918, AppActivity.BG, AppActivity.BG}));
        activity.header("通话明细", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 8);
        if (accountRequired(root)) return;
        status(root);
        // Usage cards need the account snapshot; before the first refresh only the feedback line
        // shows.
        if (me == null) return;
        if (usage.length() == 0) {
            LinearLayout empty = activity.card(root, Color.WHITE);
            empty.setBackground(activity.shape(Color.WHITE, -1905691, 20));
            activity.empty(empty, "暂无通话明细", "通话后可在这里查看");
            return;
        }
        for (int index = 0; index < usage.length(); index += 1) {
            JSONObject item = usage.optJSONObject(index);
            if (item == null) continue;
            // The local record, when present, supplies the number, an exact start time and the
            // call duration.
            JSONObject local = ProtectionRecord.find(activity, config.optString("user_id"),
                    item.optString("id"));
            String number = local == null ? "" : local.optString("number");
            String time = local != null && local.optLong("started") > 0
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm",
                            Locale.getDefault()).format(new Date(local.optLong("started")))
                    : displayTime(item.optString("started"));
            // Without a local record the card shows AI time from the platform seconds; with one it
            // shows call time, or pending when seconds is missing or negative.
            String duration = local == null
                    ? "AI 时长 " + ProtectionRecord.duration(item.optLong("seconds"))
                    : "通话时长 " + (local.optLong("seconds", -1) < 0 ? "待确认"
                    : ProtectionRecord.duration(local.optLong("seconds")));
            LinearLayout card = activity.card(root, Color.WHITE);
            activity.pad(card, 18, 18);
            card.setBackground(activity.shape(Color.WHITE, -1905691, 20));
            card.addView(activity.bold(number.isEmpty() ? "号码未记录" : UiState.format(number),
                    19, -15253972));
            activity.gap(card, 8);
            card.addView(activity.text(time, 12, -10455189));
            activity.gap(card, 16);
            LinearLayout metrics = activity.row();
            metrics.addView(activity.text(duration, 13, -13349056),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Settled and pending get their own colours; every other ledger status shares the
            // third style.
            String ledger = item.optString("status");
            boolean settled = ledger.equals("settled");
            boolean pending = ledger.equals("pending");
            TextView chip = activity.text(state(ledger), 11,
                    settled ? -16741559
                            : pending ? -7314402 : -12685416);
            activity.pad(chip, 10, 6);
            chip.setContentDescription("结算状态：" + state(ledger));
            chip.setBackground(activity.shape(
                    settled ? -1509651 : pending ? -3105 : -1182470, 0, 8));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
            chipParams.leftMargin = activity.dp(10);
            metrics.addView(chip, chipParams);
            card.addView(metrics);
            // isNull is checked first so a JSON null error code is treated as no code and adds no
            // note.
            String errorCode = item.isNull("error_code")
                    ? "" : item.optString("error_code");
            String reason = usageReason(errorCode);
            if (!reason.isEmpty()) {
                activity.gap(card, 14);
                TextView note = activity.text("中断原因：" + reason, 12, -7314402);
                note.setLineSpacing(activity.dp(3), 1);
                activity.pad(note, 12, 10);
                note.setBackground(activity.shape(-1812, 0, 10));
                card.addView(note, new LinearLayout.LayoutParams(-1, -2));
            }
            activity.gap(root, 12);
        }
    }

    /**
     * Maps a session's stop code to the interruption reason shown on usage cards. An empty code or
     * client_stop returns an empty string, which hides the note; any unknown code gets a generic
     * not-yet-verified text. Several codes share one message, e.g. both backpressure codes.
     */
    static String usageReason(String code) {
        switch (code) {
            case "quota_exhausted":
                return "通话额度已用完或到期";
            case "voice_revoked":
                return "所选音色已下架或失效";
            case "client_backpressure":
            case "input_backpressure":
                return "手机连接不畅，传输超时";
            case "upstream_unavailable":
                return "语音服务连接异常";
            case "upstream_closed":
                return "语音服务连接已关闭";
            case "upstream_session_failed":
                return "语音服务异常";
            case "worker_lost":
                return "语音服务进程中断";
            case "audio_start_timeout":
                return "未收到有效语音";
            case "audio_rate_exceeded":
            case "invalid_upstream_audio":
            case "control_rate_exceeded":
            case "event_not_allowed":
                return "语音数据传输异常";
            case "connection_lost":
                return "网络连接中断";
            case "device_revoked":
                return "设备登录已失效";
            case "call_duration_limit":
                return "已达到单通时长上限";
            case "server_shutdown":
                return "语音服务已停止";
            case "upstream_error":
                return "语音服务异常";
            case "input_timeout":
                return "手机音频传输中断";
            case "":
            case "client_stop":
                return "";
            default:
                return "服务异常中断，具体原因待核实";
        }
    }

    void ordersPage() {
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1115918, AppActivity.BG, AppActivity.BG}));
        activity.header("我的订单", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        activity.pad(root, 20, 8);
        if (accountRequired(root)) return;
        status(root);
        // Orders come from the account snapshot; before the first refresh only the feedback line
        // shows.
        if (me == null) return;
        if (orders.length() == 0) {
            activity.empty(root, "暂无订单", "购买或人工开通后可在这里查看");
        }
        for (int index = 0; index < orders.length(); index += 1) {
            JSONObject order = orders.optJSONObject(index);
            LinearLayout card = activity.card(root, Color.WHITE);
            activity.pad(card, 18, 16);
            card.setBackground(activity.shape(
                    Color.WHITE, -1904922, 20));
            String status = order.optString("status");
            boolean pending = status.equals("pending");
            boolean paid = status.equals("paid");
            LinearLayout header = activity.row();
            header.setGravity(Gravity.TOP);
            header.addView(activity.bold(order.optString("title"), 17,
                    -15253972), new LinearLayout.LayoutParams(0, -2, 1));
            // Pending and closed orders get their own labels here; other statuses use state.
            TextView badge = activity.text(pending ? "待支付 / 确认中"
                    : status.equals("closed") ? "已关闭" : state(status), 12,
                    pending ? -7052002
                            : paid ? -16741559 : -10455189);
            badge.setContentDescription("订单状态：" + badge.getText());
            badge.setGravity(Gravity.CENTER);
            badge.setMaxWidth(activity.dp(140));
            activity.pad(badge, 10, 6);
            badge.setBackground(activity.shape(pending ? -2850 : paid
                    ? -1640980 : -985870, 0, 8));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.leftMargin = activity.dp(12);
            header.addView(badge, badgeParams);
            card.addView(header);

            activity.gap(card, 10);
            TextView detail = activity.text(displayTime(order.optString("created")) + " · "
                    + (order.optString("channel").equals("alipay") ? "支付宝" : "线下开通"), 12, -10455189);
            detail.setLineSpacing(activity.dp(3), 1);
            card.addView(detail);

            activity.gap(card, 12);
            LinearLayout amountRow = activity.row();
            amountRow.addView(activity.bold(price(order.optLong("amount_cents")), 26,
                            -15253972),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Only closed orders offer deletion.
            if (status.equals("closed")) {
                TextView delete = activity.textAction("删除订单", -3916211,
                        () -> deleteOrder(order));
                delete.setTextSize(14);
                activity.ripple(delete, Color.WHITE, -1385250, 12);
                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
                deleteParams.leftMargin = activity.dp(12);
                amountRow.addView(delete, deleteParams);
            }
            card.addView(amountRow);
            if (pending) {
                // expired starts true, so a missing or unparsable expires_at hides the pay button
                // and shows the time-limit note; only an expires_at strictly after now keeps
                // payment open.
                boolean expired = true;
                try {
                    expired = !Instant.parse(order.optString("expires_at")).isAfter(Instant.now());
                } catch (Exception ignored) {
                }
                activity.gap(card, 14);
                if (!expired) {
                    // Continuing payment asks for confirmation first, then runs payOrder for this
                    // order id.
                    LinearLayout payButton = activity.action("继续支付宝支付", null,
                            -16741559,
                            () -> activity.confirm("继续支付", order.optString("title") + " · " + price(order.optLong("amount_cents")),
                                    "去支付", () -> payOrder(order.optString("id"))));
                    activity.ripple(payButton, -16741559, 0, 14);
                    card.addView(payButton);
                } else {
                    activity.note(card, "支付时限已过。若已付款，请查询支付结果；确认未付款后可重新选购。");
                }
                activity.gap(card, 4);
                // The status query is offered for every pending order, expired or not, so a
                // payment made just before the deadline can still be confirmed.
                card.addView(activity.textAction("查询支付结果", -16741559,
                        () -> checkPayment(order.optString("id"))));
            }
            activity.gap(root, 12);
        }
    }

    /**
     * Refused while a job runs. Local state is cleared first: account data, the protection setting
     * and the cached platform data, then the page is redrawn. The server logout is sent afterwards
     * on the worker and its failure is ignored.
     */
    void logout() {
        if (busy) {
            activity.toast("请等待当前操作结束后退出");
            return;
        }
        // The config is captured before expire clears the saved login, so the background logout
        // request still carries the old credentials.
        JSONObject old = config;
        activity.data.logout();
        activity.save();
        ProtectionSettings.setEnabled(activity, false);
        expire();
        activity.render();
        worker.execute(() -> {
            try {
                new PlatformClient(old).post("/logout", new JSONObject(), null);
            } catch (Exception ignored) {
            }
        });
    }

    void voicePage() {
        activity.header("音色设置", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        if (accountRequired(root)) return;
        status(root);
        // Each voice gets a card; only ready voices can be selected, and the current voice_id is
        // highlighted.
        for (int index = 0; index < voices.length(); index += 1) {
            JSONObject voice = voices.optJSONObject(index);
            String id = voice.optString("id");
            // A voice is ready only when enabled and its status is ready.
            boolean ready = voice.optBoolean("enabled")
                    && voice.optString("status").equals("ready");
            LinearLayout card = activity.card(root, id.equals(config.optString("voice_id")) ? AppActivity.PALE : Color.WHITE);
            activity.setting(card, "voice", voice.optString("name"),
                    ready ? "可用于 AI 接听" : state(voice.optString("status")) + " · 待平台上架",
                    id.equals(config.optString("voice_id")) ? "当前音色" : null,
                    ready ? () -> selectVoice(voice) : null);
            // preview_available defaults to PlatformClient.personalVoice(voice) when the key is
            // absent; either way the voice must be ready for the preview action.
            if (voice.optBoolean("preview_available",
                    PlatformClient.personalVoice(voice))
                    && voice.optString("status").equals("ready")) {
                card.addView(activity.textAction("试听", AppActivity.GREEN,
                        () -> preview(id)));
            }
            activity.gap(root, 10);
        }
        // The empty note waits for the first refresh, so it is not shown while loading.
        if (me != null && voices.length() == 0) {
            activity.note(root, "暂无可用音色，请联系管理员启用服务。");
        }
        root.addView(activity.action("复刻自己的声音", null, AppActivity.GREEN, () -> activity.open("clone")));
    }

    /**
     * Writes the choice into a freshly loaded config under the class lock shared with refresh's
     * heartbeat write, so neither write drops the other's change. sync then updates
     * activity.data.voice and the page is rebuilt. Any failure only shows a toast.
     */
    void selectVoice(JSONObject voice) {
        try {
            synchronized (PlatformClient.class) {
                JSONObject latest = PlatformClient.load(activity.getFilesDir());
                latest.put("voice_id", voice.getString("id"))
                        .put("voice_name", voice.getString("name"));
                PlatformClient.save(activity.getFilesDir(), latest);
            }
            sync();
            activity.toast("音色已保存，下次接听生效");
            activity.render();
        } catch (Exception e) {
            activity.toast("音色保存失败");
        }
    }

    /**
     * Downloads the preview on the worker and hands the bytes to play on the UI thread; the job
     * returns an empty object only so run can finish and show its toast.
     */
    void preview(String id) {
        run("正在加载试听…", () -> {
            byte[] audio = new PlatformClient(PlatformClient.load(activity.getFilesDir())).preview(id);
            // The closed check keeps a late download from starting playback after close.
            activity.runOnUiThread(() -> { if (!closed) play(audio); });
            return new JSONObject();
        }, ignored -> activity.toast("正在试听"));
    }

    /**
     * Plays WAV bytes from memory through a MediaDataSource after stopping whatever was playing.
     * playingBytes keeps the array so stopMedia can zero it later; completion and errors both end
     * in stopMedia.
     */
    void play(byte[] wav) {
        stopMedia();
        playingBytes = wav;
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(new MediaDataSource() {
                public long getSize() { return wav.length; }

                // Serves reads from the array and returns -1 at or past the end; a 1000-byte array
                // read at 900 for 4096 bytes copies 100.
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (position >= wav.length) return -1;
                    int count = Math.min(size, wav.length - (int) position);
                    System.arraycopy(wav, (int) position, buffer, offset, count);
                    return count;
                }

                public void close() {
                }
            });
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(done -> stopMedia());
            player.setOnErrorListener((failed, what, extra) -> {
                activity.toast("音频无法播放");
                stopMedia();
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            stopMedia();
            activity.toast("音频无法播放");
        }
    }

    /**
     * Single cleanup point for both playback kinds: clears recordPlayback, cancels the tick, gives
     * up audio focus, releases the player and zeroes preview bytes. The clone recording is spared
     * because it may still be played or submitted; discardRecording zeroes it separately.
     */
    void stopMedia() {
        recordPlayback = false;
        if (playbackTick != null) {
            mediaHandler.removeCallbacks(playbackTick);
            playbackTick = null;
        }
        if (playbackFocus != null) {
            activity.getSystemService(AudioManager.class)
                    .abandonAudioFocusRequest(playbackFocus);
            playbackFocus = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingBytes != null && playingBytes != recordingWav) {
            Arrays.fill(playingBytes, (byte) 0);
        }
        playingBytes = null;
    }


    /**
     * Turns status codes from voices, entitlements, usage, orders, clone jobs and sessions into
     * labels; unknown codes get a generic pending label. ordersPage and checkPayment give pending
     * orders their own texts.
     */
    static String state(String state) {
        switch (state) {
            case "ready": return "已就绪";
            case "untrained": return "待训练";
            case "failed": return "失败";
            case "uncertain": return "结果待管理员核实";
            case "unavailable": return "资源暂不可用";
            case "active": return "生效中";
            case "queued": return "排队中";
            case "expired": return "已到期";
            case "settled": return "已结算";
            case "pending": return "待核实";
            case "paid": return "已开通";
            case "refunded": return "已退款";
            case "cancelled": return "已撤销";
            case "depleted": return "已用完";
            case "succeeded": return "复刻成功";
            case "training": return "训练中";
            case "open": return "服务中";
            case "closed": return "已结束";
            case "reserved": return "等待连接";
            case "connecting": return "正在连接";
            case "submitting": return "提交中";
            default: return "待处理";
        }
    }

    void clonePage() {
        activity.header("声音复刻", "刷新", this::refresh);
        LinearLayout root = activity.scroll();
        if (accountRequired(root)) return;
        status(root);
        if (me == null) return;
        // Usable attempts are clone_credits minus clone_reserved, floored at zero, e.g. 3 and 1
        // give 2.
        activity.note(root, "可用复刻次数："
                + Math.max(0, me.optInt("clone_credits") - me.optInt("clone_reserved")));
        for (int index = 0; index < jobs.length(); index += 1) {
            JSONObject job = jobs.optJSONObject(index);
            // Each clone job row queries that job's current status when tapped.
            activity.setting(root, "voice", "复刻任务", job.optString("id"),
                    state(job.optString("status")), () -> queryJob(job.optString("id")));
        }
        java.util.ArrayList<JSONObject> trainable = new java.util.ArrayList<>();
        for (int index = 0; index < voices.length(); index += 1) {
            // Only voices that PlatformClient.trainableVoice accepts can be chosen as the clone
            // target.
            if (PlatformClient.trainableVoice(voices.optJSONObject(index))) {
                trainable.add(voices.optJSONObject(index));
            }
        }
        if (trainable.isEmpty()) {
            activity.note(root, "暂无可训练的个人音色资源，请先等待现有任务完成，或联系管理员核对资源与训练次数。");
            return;
        }
        boolean selectedAvailable = false;
        for (JSONObject voice : trainable) {
            if (voice.optString("id").equals(cloneVoice)) selectedAvailable = true;
        }
        // A selection no longer in the list, including the empty initial value, falls back to the
        // first trainable voice.
        if (!selectedAvailable) cloneVoice = trainable.get(0).optString("id");
        activity.label(root, "本次训练音色");
        for (JSONObject voice : trainable) {
            activity.setting(root, "voice", voice.optString("name"), null,
                    voice.optString("id").equals(cloneVoice) ? "已选择" : "选择", () -> {
                        // The voice can change only with no capture, no finished recording and no
                        // job running, so the voice chosen when recording is the one submitted.
                        if (!recording && recordingWav == null && !busy) {
                            cloneVoice = voice.optString("id");
                            activity.render();
                        } else {
                            activity.toast("请先完成或清除当前录音");
                        }
                    });
        }
        activity.note(root, "请在安静环境自然朗读 5–60 秒。录音仅在提交时发送到平台进行本人音色复刻。");
        CheckBox confirm = new CheckBox(activity);
        confirm.setText("确认这是本人声音，同意用于声音复刻");
        confirm.setChecked(consent);
        // Stored in a field so the checkbox keeps its state when the page is rebuilt.
        confirm.setOnCheckedChangeListener((view, checked) -> consent = checked);
        root.addView(confirm);
        if (!recordError.isEmpty()) {
            activity.note(root, recordError);
        }
        // Three states follow: capturing with a stop button, nothing recorded with a start button,
        // and a finished recording with preview, submit and clear.
        if (recording) {
            activity.note(root, "正在录音，最长 60 秒");
            root.addView(activity.action("停止录制", null, AppActivity.RED, () -> {
                // Clearing the flag ends the capture loop; the capture thread then stores the
                // result and re-renders.
                recording = false;
                activity.toast("正在结束录音…");
            }));
        } else if (recordingWav == null) {
            root.addView(activity.action("开始录制", "mic", AppActivity.GREEN, this::record));
        } else {
            // Seconds from a 24000 Hz 16-bit mono WAV: (length − 44) / 48000, e.g. 44 + 1440000
            // bytes shows 30.
            activity.note(root, "已录制 " + ((recordingWav.length - 44)
                    / 48000) + " 秒");
            root.addView(activity.textAction("试听本次录音", AppActivity.GREEN, () -> play(recordingWav)));
            root.addView(activity.action("提交复刻", null, AppActivity.GREEN, this::submitClone));
            root.addView(activity.textAction("清除录音", AppActivity.RED, () -> {
                if (busy) return;
                discardRecording();
                activity.render();
            }));
        }
        activity.note(root, "成功后扣除一次权益；失败不扣，结果不明确时需管理员核实。训练完成后由后台上架才能用于接听。");
    }

    /**
     * Checks in order: no job or capture running, consent given, no call tracked by
     * RoutingService, and microphone permission; without permission it is requested with code 25
     * and nothing is recorded. The capture runs on its own thread, not the worker, so network jobs
     * are not held up for up to 60 seconds.
     */
    void record() {
        if (busy || recording) return;
        if (!consent) {
            activity.toast("请先确认本人声音授权");
            return;
        }
        if (RoutingService.instance != null && !RoutingService.instance.calls.isEmpty()) {
            activity.toast("请在通话结束后录制");
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 25);
            return;
        }
        // Any earlier recording is zeroed before a new capture, and the render shows the stop
        // button.
        discardRecording();
        recordError = "";
        recording = true;
        activity.render();
        new Thread(() -> {
            android.media.AudioRecord audio = null;
            byte[] result = null;
            String error = "";
            try {
                // 24000 Hz mono 16-bit audio. The buffer is at least 4800 bytes, 100 ms, even when
                // the reported minimum is smaller; a non-positive minimum ends in the failure
                // message.
                int minimum = android.media.AudioRecord.getMinBufferSize(24000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IOException();
                audio = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC,
                        24000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum, 4800));
                if (audio.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                    throw new IOException();
                }
                audio.startRecording();
                if (audio.getRecordingState()
                        != android.media.AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException();
                }
                ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                byte[] buffer = new byte[960];
                // Reads until stopped or 60 seconds, 60 × 24000 × 2 = 2,880,000 bytes, and caps
                // each read to the room left so the limit is never passed. The 960-byte buffer
                // holds 20 ms.
                while (recording && pcm.size() < 60 * 24000 * 2) {
                    int read = audio.read(buffer, 0,
                            Math.min(buffer.length, 60 * 24000 * 2 - pcm.size()));
                    // Partial buffers are normal. An error code or invalid odd
                    // PCM length means this chunk cannot form a valid sample.
                    if (read <= 0 || (read & 1) != 0) throw new IOException();
                    pcm.write(buffer, 0, read);
                }
                // Less than 5 seconds, 240,000 bytes, gives an error instead of a recording.
                if (pcm.size() < 5 * 24000 * 2) {
                    error = "录音不足 5 秒，请重新录制";
                } else {
                    ByteArrayOutputStream wav = new ByteArrayOutputStream();
                    // The WAV header for the PCM size and rate is written first, followed by the
                    // PCM bytes.
                    wav.write(Wav.header(pcm.size(), 24000));
                    pcm.writeTo(wav);
                    result = wav.toByteArray();
                }
            } catch (Exception e) {
                error = "录音失败，请检查麦克风权限和占用情况";
            } finally {
                if (audio != null) {
                    // stop is guarded because it can throw when recording never started; release
                    // runs in every case.
                    try {
                        audio.stop();
                    } catch (Exception ignored) {
                    }
                    audio.release();
                }
            }
            byte[] finalResult = result;
            String finalError = error;
            activity.runOnUiThread(() -> {
                // recording is cleared even if the user left, but the result is stored only while
                // the clone page is still open. Each new recording gets a fresh cloneKey, so
                // resubmitting the same recording reuses its key.
                recording = false;
                if (closed || !activity.page.equals("clone")) return;
                recordingWav = finalResult;
                recordError = finalError;
                cloneKey = UUID.randomUUID().toString();
                activity.render();
            });
        }, "clone-recording").start();
    }

    /**
     * The recording, key and voice are captured before the dialog, so the request sends what was
     * on screen even if state changes meanwhile. Audio goes Base64-encoded with consent, and the
     * recording is discarded only after the job succeeds, so a failed submit can be retried with
     * the same key.
     */
    void submitClone() {
        if (recordingWav == null || !consent) {
            activity.toast("请录制本人声音并确认授权");
            return;
        }
        byte[] wav = recordingWav;
        String key = cloneKey;
        String voiceId = cloneVoice;
        activity.confirm("提交声音复刻？", "录音将经平台发送至火山引擎，成功后扣除一次复刻权益。",
                "提交", () -> run("正在提交复刻…", () -> new PlatformClient(PlatformClient.load(activity.getFilesDir()))
                        .post("/clones", new JSONObject().put("voice_id", voiceId)
                                .put("audio", Base64.getEncoder().encodeToString(wav))
                                .put("consent", true), key), job -> {
                    discardRecording();
                    activity.toast("复刻任务已提交");
                    refresh();
                }));
    }

    /**
     * Queries one clone job's status, shows its label, then refreshes the lists.
     */
    void queryJob(String id) {
        run("正在查询复刻结果…", () -> new PlatformClient(PlatformClient.load(activity.getFilesDir()))
                .get("/clones/" + PlatformClient.identifier(id)), job -> {
            activity.toast(state(job.optString("status")));
            refresh();
        });
    }

    /**
     * stopMedia runs first because a preview of the recording may still be reading the array; then
     * the bytes are zeroed and the key cleared so the next recording gets a new one.
     */
    void discardRecording() {
        stopMedia();
        if (recordingWav != null) Arrays.fill(recordingWav, (byte) 0);
        recordingWav = null;
        cloneKey = "";
    }

    /**
     * Edits the opening, rules and closing; the owner name is passed through unchanged from
     * activity.data when saving. Text filled from a template stays in the form until saved.
     */
    void responsesPage() {
        activity.header("应答设置", null, null);
        LinearLayout root = activity.scroll();
        activity.note(root, "设置保存在本机，保存后从下一通 AI 接听生效。额度耗尽时直接结束通话。");
        EditText opening = activity.input(root, "opening", "开场白（最多 500 字）",
                activity.data.opening, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText prompt = activity.input(root, "instructions", "应答规则", activity.data.instructions,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        prompt.setMinLines(6);
        EditText closing = activity.input(root, "closing", "自然结束语（选填，最多 500 字）",
                activity.data.closing,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        status(root);
        root.addView(activity.textAction("从平台话术模板填入", AppActivity.GREEN,
                () -> chooseTemplate(opening, prompt, closing)));
        activity.note(root, "选择模板会替换表单内容，点击保存后生效。以后模板更新不会覆盖本机设置。");
        root.addView(activity.action("保存设置", null, AppActivity.GREEN,
                () -> saveResponses(opening.getText().toString(), prompt.getText().toString(),
                        closing.getText().toString(), activity.data.owner)));
    }

    /**
     * Lists published templates in a dialog as name · vN; picking one asks for confirmation, then
     * fills the three fields without saving.
     */
    void chooseTemplate(EditText opening, EditText prompt, EditText closing) {
        if (!activity.data.loggedIn) {
            activity.toast("请先登录平台账号");
            return;
        }
        run("正在加载话术模板…", () -> new PlatformClient(PlatformClient.load(activity.getFilesDir()))
                .get("/templates"), result -> {
            // If the user left the responses page before the list arrived, the result is ignored
            // because the fields belong to a discarded page.
            if (!activity.page.equals("responses")) return;
            JSONArray templates = result.optJSONArray("items");
            if (templates == null || templates.length() == 0) {
                activity.toast("平台暂无已发布话术模板");
                return;
            }
            String[] labels = new String[templates.length()];
            for (int index = 0; index < templates.length(); index += 1) {
                JSONObject template = templates.optJSONObject(index);
                labels[index] = template.optString("name") + " · v"
                        + template.optInt("version");
            }
            new AlertDialog.Builder(activity).setTitle("选择话术模板")
                    .setItems(labels, (dialog, selected) -> {
                        JSONObject template = templates.optJSONObject(selected);
                        activity.confirm("填入“" + template.optString("name") + "”？",
                                "将替换当前表单的开场白、应答规则和结束语。机主姓名保持不变；点击保存后生效。",
                                "填入", () -> {
                                    // A template without an opening falls back to
                                    // VoiceProtocol.GREETING; missing rules or closing become
                                    // empty.
                                    opening.setText(template.optString("opening", VoiceProtocol.GREETING));
                                    prompt.setText(template.optString("instructions"));
                                    closing.setText(template.optString("closing"));
                                    setFeedback("已填入模板 v" + template.optInt("version") + "，尚未保存");
                                });
                    })
                    .setNegativeButton("取消", null).show();
        });
    }

    /**
     * Only the owner name is edited here; savePrompt keeps the stored opening and closing.
     */
    void personalPage() {
        activity.header("机主信息", null, null);
        LinearLayout root = activity.scroll();
        EditText owner = activity.input(root, "owner", "机主姓名", activity.data.owner, InputType.TYPE_CLASS_TEXT);
        activity.note(root, "用于通话应答中的姓名核对。");
        root.addView(activity.action("保存信息", null, AppActivity.GREEN,
                () -> savePrompt(activity.data.instructions, owner.getText().toString())));
    }

    /**
     * Saves a new owner and rules while keeping the stored opening and closing.
     */
    void savePrompt(String instructions, String owner) {
        saveResponses(activity.data.opening, instructions, activity.data.closing, owner);
    }

    /**
     * Saves all four values through PlatformClient, then syncs activity.data and leaves the page.
     * An IllegalArgumentException message from the save is shown as it is; other failures get a
     * generic message and the page stays open.
     */
    void saveResponses(String opening, String instructions, String closing, String owner) {
        try {
            PlatformClient.saveResponses(activity.getFilesDir(), opening, instructions, closing, owner);
            sync();
            activity.hideKeyboard();
            activity.toast("已保存，下次接听生效");
            activity.back();
        } catch (Exception e) {
            activity.toast(e instanceof IllegalArgumentException
                    ? e.getMessage() : "保存失败，请重试");
        }
    }

    /**
     * Clearing recording ends a running capture after its current read; any playback stops and the
     * loading toast is hidden.
     */
    void pause() {
        hideLoading();
        recording = false;
        stopMedia();
    }

    /**
     * Final teardown: closed blocks pending UI callbacks, the countdown is cancelled, and capture
     * and playback stop.
     */
    void close() {
        closed = true;
        if (smsCountdown != null) smsCountdown.cancel();
        pause();
        // The recording is zeroed only when no job is running, since a running submit may still be
        // encoding the same array.
        if (!busy) discardRecording();
        // shutdownNow interrupts the running worker job and drops queued ones.
        worker.shutdownNow();
    }
}
