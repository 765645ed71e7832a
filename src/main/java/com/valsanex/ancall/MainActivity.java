/*
 * Builds the app's control screen in code: a column of buttons for enabling or disabling call
 * routing, platform settings, manual answer and hang-up, dialing and two self-tests, above a live
 * status text. While the activity is resumed, refresh re-posts itself every 600 ms, reading
 * preferences, RoutingService's current calls and the tails of two files in the app's files
 * directory. Dialing validates the number, requests the call permission when needed and resumes
 * the dial from the permission callback. Dial intents fill the number field both on create and on
 * each new intent.
 */
package com.valsanex.ancall;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MainActivity extends Activity {
    TextView status;
    EditText number;
    LinearLayout layout;
    final Handler handler = new Handler();
    /**
     * Number waiting for CALL_PHONE to be granted; it is cleared by the next permission result
     * unless ProtectionSettings claims that result.
     */
    String pendingDial;
    final Runnable refresh = new Runnable() {
        @Override public void run() {
            // The two preferences use different defaults: routing counts as on until it is set,
            // while the voice mode counts as off.
            StringBuilder text = new StringBuilder()
                    .append("默认电话应用：").append(isDialer() ? "已设置" : "尚未设置")
                    .append("\n来电分流：").append(getSharedPreferences("rules", MODE_PRIVATE)
                            .getBoolean("enabled", true) ? "开启" : "关闭")
                    .append("\n音频模式：")
                    .append(getSharedPreferences("doubao", MODE_PRIVATE).getBoolean("enabled", false)
                            ? "平台代理语音" : "MP3 测试")
                    .append("\n").append(RoutingService.currentCalls())
                    .append("\n");
            try {
                File file = new File(getFilesDir(), "routing.txt");
                if (file.exists()) {
                    String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                    // Only the last 1800 characters of the routing log are shown; a 5000-character
                    // log, for example, is shown from index 3200.
                    text.append("\n").append(log.substring(Math.max(0, log.length() - 1800)));
                }
                File preflight = new File(getFilesDir(), "status.txt");
                if (preflight.exists()) {
                    // From status.txt only the lines prefixed "CB " are shown, with the prefix
                    // stripped.
                    for (String line : new String(Files.readAllBytes(preflight.toPath()), "UTF-8").split("\n")) {
                        if (line.startsWith("CB ")) text.append("\n").append(line.substring(3));
                    }
                }
            } catch (IOException e) { text.append(e.toString()); }
            status.setText(text.toString());
            // Re-posting keeps the loop running until onPause removes it; onResume starts it
            // again.
            handler.postDelayed(this, 600);
        }
    };

    boolean isDialer() {
        // Compares this package with the system default dialer; when this is false, the enable
        // button asks for the dialer role.
        return getPackageName().equals(getSystemService(TelecomManager.class).getDefaultDialerPackage());
    }

    void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        layout.addView(button);
        // Buttons are appended in call order, so the sequence of calls in onCreate sets the
        // on-screen order.
        button.setOnClickListener(v -> action.run());
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ScrollView scroll = new ScrollView(this);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 48, 32, 24);
        scroll.addView(layout);
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("白名单来电分流");
        title.setTextSize(26);
        layout.addView(title);
        TextView rule = new TextView(this);
        rule.setTextSize(16);
        rule.setText("白名单：13000000001，目标：13000000002\n"
                + "白名单保持响铃，等待运营商无人接听转移。等待时间以网络设置为准。\n"
                + "其他号码：立即自动接听。启用语音代接后实时对话并保存下行录音；未登录平台时保留人工接听。\n"
                + "非白名单若未及时接听，也可能转移。关闭分流时，仅在呼叫转移已开启时提交无人接听转移注销指令，结果以运营商提示为准。\n"
                + "应用规则用于两张 SIM，呼转需逐卡设置。");
        layout.addView(rule);
        button("平台账号与语音设置", this::cloudSettings);
        button("平台连接自检", () -> {
            // Self-tests are refused while RoutingService still tracks calls; a null instance
            // counts as having no calls.
            if (RoutingService.instance != null && !RoutingService.instance.calls.isEmpty()) {
                toast("请在通话结束后自检");
                return;
            }
            startForegroundService(new Intent(this, TestService.class)
                    .putExtra("cloudProbe", true));
        });
        button("开启来电分流", () -> {
            // The preference is saved before the role request, so routing is recorded as enabled
            // even if the user declines the dialer role.
            ProtectionSettings.setEnabled(this, true);
            if (!isDialer()) startActivityForResult(getSystemService(RoleManager.class)
                    .createRequestRoleIntent(RoleManager.ROLE_DIALER), 1);
            else toast("已开启，等待来电");
        });
        button("关闭分流并停止音频", () -> ProtectionSettings.setEnabled(this, false));
        button("人工接听", RoutingService::answerManually);
        button("挂断 / 拒接", RoutingService::disconnect);
        number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint("拨打号码");
        layout.addView(number);
        button("拨号", () -> dial(number.getText().toString()));
        button("音频接口自检", () -> {
            if (RoutingService.instance != null && !RoutingService.instance.calls.isEmpty()) {
                toast("请在通话结束后自检");
                return;
            }
            startForegroundService(new Intent(this, TestService.class).putExtra("probe", true));
        });
        TextView path = new TextView(this);
        path.setText("录音位置：" + getExternalFilesDir(null) + "/recordings");
        layout.addView(path);
        status = new TextView(this);
        status.setTextIsSelectable(true);
        layout.addView(status);
        // Launch intents go through the same path, so a dial intent that starts the activity also
        // fills the number field.
        applyIntent(getIntent());
        // A probe extra on the launch intent starts the audio self-test without a button press.
        if (getIntent().getBooleanExtra("probe", false)) {
            startForegroundService(new Intent(this, TestService.class).putExtra("probe", true));
        }
    }

    void cloudSettings() {
        startActivity(new Intent(this, AppActivity.class).putExtra("platform_page", "my"));
    }

    void dial(String raw) {
        // Spaces, parentheses, hyphens and dots are stripped, so "(130) 000-0001" becomes
        // "1300000001"; then only an optional leading plus followed by 1 to 20 digits passes.
        String clean = raw.replaceAll("[\\s()\\-.]", "");
        if (!clean.matches("\\+?[0-9]{1,20}")) {
            toast("请输入有效电话号码");
            return;
        }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDial = clean;
            // Request code 2 marks the dial permission, and onRequestPermissionsResult checks for
            // it.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2);
            return;
        }
        try {
            // Runtime exceptions from placeCall are shown as a toast rather than ending the
            // activity.
            getSystemService(TelecomManager.class).placeCall(
                    Uri.fromParts(PhoneAccount.SCHEME_TEL, clean, null), new Bundle());
        } catch (RuntimeException e) { toast("拨号失败：" + e.getMessage()); }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // ProtectionSettings sees each result first; when it claims a result, the pending dial is
        // left untouched.
        if (ProtectionSettings.permissionResult(this, request, results)) return;
        String pending = pendingDial;
        // The number is cleared before the check, so a denied or unrelated result discards it.
        pendingDial = null;
        if (request == 2 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                && pending != null) dial(pending);
    }

    void applyIntent(Intent intent) {
        Uri data = intent.getData();
        if (Intent.ACTION_DIAL.equals(intent.getAction()) && data != null
                && "tel".equals(data.getScheme())) {
            number.setText(data.getSchemeSpecificPart());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent);
        applyIntent(intent);
    }

    @Override protected void onResume() { super.onResume(); handler.post(refresh); }

    /**
     * The callbacks are removed before pausing so the status loop stops while the screen is
     * hidden.
     */
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
}
