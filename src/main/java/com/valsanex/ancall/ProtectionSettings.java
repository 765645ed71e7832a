/*
 * Records, checks and clears a no-reply call-forwarding rule on the phone's SIM, and handles the
 * app's protection switch. Turning forwarding on or off goes through setForwarding, which picks a
 * SIM account and hands off to sendForwarding. sendForwarding sends the code as a USSD request and
 * saves the outcome in the "rules" preferences. Turning protection off goes through setEnabled,
 * eraseForwarding and sendErasure, which dial the erase code from the default dialer. The static
 * forwardingBusy flag, shared by these paths, allows only one USSD request at a time, and
 * permissionResult picks up the permission requests that both paths make.
 */
package com.valsanex.ancall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sets, tracks and erases the no-reply call-forwarding rule and the protection switch. */
final class ProtectionSettings {
    /** Operator control code erasing no-reply call forwarding. */
    static final String ERASE_NO_REPLY = "##61#";
    /**
     * Request code for the permission prompt from setForwarding; permissionResult matches it to
     * tell the user to toggle forwarding again.
     */
    static final int FORWARDING_PERMISSION = 26;
    /**
     * Request code for the permission prompt from eraseForwarding; permissionResult matches it to
     * retry the erasure on its own.
     */
    static final int PHONE_PERMISSION = 24;
    /**
     * Set while a USSD request is pending and cleared by whichever of the timeout or the callback
     * finishes first; both setForwarding and sendForwarding refuse to start while it is set.
     */
    static boolean forwardingBusy;

    /**
     * Returns true only when the last result was confirmed and the SIM it was saved for is still
     * among the call-capable accounts. Any runtime error from Telecom counts as not known.
     */
    static boolean forwardingKnown(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("rules", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("forwarding_known", false)) {
            return false;
        }
        try {
            for (PhoneAccountHandle handle : context.getSystemService(TelecomManager.class).getCallCapablePhoneAccounts()) {
                // Builds the key in the same "component:id" form as sendForwarding, so a saved key
                // matches only the same account.
                String key = handle.getComponentName().flattenToString() + ":" + handle.getId();
                if (key.equals(prefs.getString("forwarding_sim", ""))) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    static boolean forwardingEnabled(Context context) {
        return context.getSharedPreferences("rules", Context.MODE_PRIVATE).getBoolean("forwarding_enabled", false);
    }

    /**
     * When known is false, only the known flag is written, so the last confirmed enabled value and
     * SIM key stay in place.
     */
    static void forwardingResult(Context context, boolean enabled, String simKey, boolean known) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("rules", Context.MODE_PRIVATE).edit()
            .putBoolean("forwarding_known", known);
        if (known) {
            editor.putBoolean("forwarding_enabled", enabled).putString("forwarding_sim", simKey);
        }
        editor.apply();
    }

    /**
     * Redraws only a live AppActivity that has no sub-page open and is on the tab "通话防护". Other
     * screens are left alone.
     */
    static void refresh(Activity activity) {
        if (activity instanceof AppActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            AppActivity app = (AppActivity) activity;
            if (app.page.isEmpty() && app.tab.equals("通话防护")) {
                app.render();
            }
        }
    }

    /**
     * Builds the code first, then checks permissions, then filters accounts to real SIM
     * subscriptions. With none it stops, with one it sends at once, and with several it asks the
     * user to pick.
     */
    static void setForwarding(Activity activity, boolean enabled, String target, int delaySeconds) {
        if (forwardingBusy) {
            toast(activity, "请等待运营商处理完成");
            return;
        }
        String code;
        try {
            // An invalid target or delay makes noReplyForwardingCode throw, and its message is
            // shown as the toast.
            code = enabled ? UiState.noReplyForwardingCode(target, delaySeconds) : ERASE_NO_REPLY;
        } catch (IllegalArgumentException error) {
            toast(activity, error.getMessage());
            return;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            // Returns after asking; the operation is not resumed, and permissionResult only tells
            // the user to try again.
            activity.requestPermissions(new String[]{
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE
            }, FORWARDING_PERMISSION);
            return;
        }
        try {
            TelecomManager telecom = activity.getSystemService(TelecomManager.class);
            List<PhoneAccountHandle> accounts = new ArrayList<>();
            for (PhoneAccountHandle account : telecom.getCallCapablePhoneAccounts()) {
                PhoneAccount info = telecom.getPhoneAccount(account);
                if (info != null && info.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                    accounts.add(account);
                }
            }
            if (accounts.isEmpty()) {
                toast(activity, "未找到可用 SIM 卡，呼叫转移未更改");
            } else if (accounts.size() == 1) {
                sendForwarding(activity, accounts.get(0), code, enabled);
            } else {
                CharSequence[] labels = new CharSequence[accounts.size()];
                for (int index = 0; index < labels.length; index++) {
                    labels[index] = telecom.getPhoneAccount(accounts.get(index)).getLabel();
                }
                new AlertDialog.Builder(activity)
                    .setTitle("选择设置无人接听转移的 SIM 卡")
                    .setItems(labels, (dialog, index) -> sendForwarding(activity, accounts.get(index), code, enabled))
                    .setNegativeButton("取消", null)
                    .show();
            }
        } catch (RuntimeException error) {
            toast(activity, "无法设置呼叫转移，请检查电话权限和 SIM 卡");
        }
    }

    /**
     * The busy check is repeated because the SIM dialog can be answered after another request has
     * already started.
     */
    static void sendForwarding(Activity activity, PhoneAccountHandle account, String code, boolean enabled) {
        if (forwardingBusy) {
            toast(activity, "请等待运营商处理完成");
            return;
        }
        Context appContext = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // Only the first of the timeout or a callback gets past compareAndSet, so the busy flag,
        // preferences and toast are updated once.
        AtomicBoolean completed = new AtomicBoolean();
        String simKey = account.getComponentName().flattenToString() + ":" + account.getId();
        // The flag is set before refresh so the redrawn screen already shows the pending state.
        forwardingBusy = true;
        refresh(activity);
        toast(activity, "正在设置无人接听转移…");
        Runnable timeout = () -> {
            if (!completed.compareAndSet(false, true)) return;
            forwardingBusy = false;
            // After 45 seconds with no reply, the result is saved as unknown, which keeps the
            // previously confirmed state.
            forwardingResult(appContext, enabled, simKey, false);
            toast(appContext, "暂时无法确认转移结果，请通过运营商查询后重试");
            refresh(activity);
        };
        // Posted on the main looper, the same handler that receives the USSD callbacks, so both
        // finish paths run on one thread.
        main.postDelayed(timeout, 45_000);

        TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
            void finish(boolean success) {
                if (!completed.compareAndSet(false, true)) return;
                main.removeCallbacks(timeout);
                forwardingBusy = false;
                forwardingResult(appContext, enabled, simKey, success);
                toast(appContext, success ? (enabled ? "无人接听转移已开启" : "无人接听转移已关闭")
                    : "运营商未确认成功，请检查 SIM 卡、号码或系统呼叫转移设置");
                refresh(activity);
            }

            @Override
            public void onReceiveUssdResponse(TelephonyManager manager, String request, CharSequence response) {
                // Any USSD reply counts as success; the reply text is not examined.
                finish(true);
            }

            @Override
            public void onReceiveUssdResponseFailed(TelephonyManager manager, String request, int failureCode) {
                finish(false);
            }
        };
        try {
            TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
            TelephonyManager slotTelephony = telephony.createForPhoneAccountHandle(account);
            if (slotTelephony == null) throw new IllegalStateException("SIM unavailable");
            slotTelephony.sendUssdRequest(code, callback, main);
        } catch (RuntimeException error) {
            // A missing per-SIM manager or a throwing send goes through the normal failure path,
            // which also cancels the timeout and clears the busy flag.
            callback.onReceiveUssdResponseFailed(null, code, -1);
        }
    }

    /**
     * Does nothing unless the package name matches. When turning protection off, it hands
     * automatic calls over, writes a "stop" file in the files directory, and then clears
     * forwarding.
     */
    static void setEnabled(Activity activity, boolean enabled) {
        if (!activity.getPackageName().equals("com.valsanex.ancall")) return;
        activity.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        if (enabled) return;
        RoutingService service = RoutingService.instance;
        if (service != null) {
            // Loops over a copy of the call entries, so changes that takeOver might make to the
            // map do not disturb the loop.
            for (RoutingService.Entry entry : new ArrayList<>(service.calls.values())) {
                if (entry.automatic) service.takeOver(entry);
            }
        }
        try {
            // createNewFile returns false without error if the file already exists, so calling
            // this again is harmless.
            new File(activity.getFilesDir(), "stop").createNewFile();
        } catch (IOException error) {
            Log.e("CallBridge", "停止 AI 音频失败", error);
        }
        eraseForwarding(activity);
    }

    static void eraseForwarding(Activity activity) {
        // Runs only when forwarding is recorded as on and protection is off; a missing "enabled"
        // key counts as off here.
        if (!forwardingEnabled(activity) || activity.getSharedPreferences("rules", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            return;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE
            }, PHONE_PERMISSION);
            return;
        }
        try {
            TelecomManager telecom = activity.getSystemService(TelecomManager.class);
            // placeCall is used only when this app is the default dialer; otherwise the user is
            // told to change that and retry.
            if (!activity.getPackageName().equals(telecom.getDefaultDialerPackage())) {
                toast(activity, "防护已关闭；请将电话设为默认电话应用后重试注销");
                return;
            }
            List<PhoneAccountHandle> accounts = new ArrayList<>();
            for (PhoneAccountHandle account : telecom.getCallCapablePhoneAccounts()) {
                PhoneAccount info = telecom.getPhoneAccount(account);
                if (info != null && info.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) accounts.add(account);
            }
            if (accounts.isEmpty()) {
                toast(activity, "防护已关闭；未找到 SIM 卡，注销指令未发送");
            } else if (accounts.size() == 1) {
                sendErasure(activity, telecom, accounts.get(0));
            } else {
                CharSequence[] labels = new CharSequence[accounts.size()];
                for (int index = 0; index < labels.length; index++) {
                    labels[index] = telecom.getPhoneAccount(accounts.get(index)).getLabel();
                }
                new AlertDialog.Builder(activity)
                    .setTitle("选择注销无人接听转移的 SIM 卡")
                    .setItems(labels, (dialog, index) -> sendErasure(activity, telecom, accounts.get(index)))
                    .setNegativeButton("取消", (dialog, which) -> toast(activity, "防护已关闭；注销指令尚未发送"))
                    .setOnCancelListener(dialog -> toast(activity, "防护已关闭；注销指令尚未发送"))
                    .show();
            }
        } catch (RuntimeException error) {
            toast(activity, "防护已关闭；注销指令未发送，请检查电话权限和 SIM 卡");
        }
    }

    /**
     * Returns true when it handled one of this class's request codes, so the caller can skip its
     * own handling. The length check of 2 matches the two permissions each prompt asks for.
     */
    static boolean permissionResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == FORWARDING_PERMISSION) {
            toast(activity, grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ? "电话权限已开启，请重新操作呼叫转移开关" : "未获电话权限，呼叫转移未更改");
            return true;
        }
        if (requestCode == PHONE_PERMISSION) {
            if (grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // A missing "enabled" key counts as on here, so the erasure is retried only when
                // protection was explicitly switched off.
                if (!activity.getSharedPreferences("rules", Context.MODE_PRIVATE).getBoolean("enabled", true)) eraseForwarding(activity);
            } else {
                toast(activity, "防护已关闭；未获电话权限，注销指令未发送");
            }
            return true;
        }
        return false;
    }

    static void sendErasure(Activity activity, TelecomManager telecom, PhoneAccountHandle account) {
        // The same conditions are checked again because a SIM choice in the dialog may come after
        // protection was switched back on.
        if (!forwardingEnabled(activity)
            || activity.getSharedPreferences("rules", Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        try {
            // Dialing gives no result back, so the state is marked unknown; forwarding_enabled
            // stays true, and a later eraseForwarding would dial again.
            activity.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putBoolean("forwarding_known", false).apply();
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
            // The erase code is dialed as a tel: URI on the chosen SIM account, passed in the
            // extras.
            telecom.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, ERASE_NO_REPLY, null), extras);
            Log.i("CallBridge", "NO_REPLY_ERASURE submitted=true code=" + ERASE_NO_REPLY);
            toast(activity, "已提交无人接听转移注销指令，请查看运营商结果");
        } catch (RuntimeException error) {
            toast(activity, "防护已关闭；注销指令未发送，请检查电话权限和 SIM 卡");
        }
    }

    static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
