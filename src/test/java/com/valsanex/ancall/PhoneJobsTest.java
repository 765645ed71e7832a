/*
 * Runs the app's phone tasks from their entry points under Robolectric: keypad dialing with its
 * default-dialer and permission steps, the call history, contacts, the number whitelist, and call
 * forwarding sent as USSD. The run supplies what the phone would hold: permissions granted on the
 * application, the app as default dialer, SIM accounts registered with Telecom, and the
 * CarrierTelephony shadow, which captures each USSD request and its callback so a test can answer
 * as the carrier. Static carrier state and ProtectionSettings.forwardingBusy outlive a test, so
 * they are reset after each one.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The phone's own jobs, each from its start, with what the phone holds supplied by the run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarrierTelephony.class)
public class PhoneJobsTest {
    /**
     * Granted together and echoed back as the result of the request with code 21.
     */
    static final String[] PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Static fields survive between tests in one run; without this a captured callback or the busy
     * flag would leak into the next test.
     */
    @After public void reset() {
        CarrierTelephony.request = null;
        CarrierTelephony.pending = null;
        ProtectionSettings.forwardingBusy = false;
    }

    static TelecomManager telecom() { return RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class); }

    static void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    /**
     * With the app's own package as default dialer, dialing passes the role step instead of asking
     * for the role with code 20.
     */
    static void defaultDialer() { shadowOf(telecom()).setDefaultDialerPackage("com.valsanex.ancall"); }

    /** A SIM the phone reports as call-capable, its TelephonyManager answering USSD through the carrier. */
    static PhoneAccountHandle sim(String id, String label) {
        // The account id ends up after the component in the stored forwarding_sim value, e.g.
        // component:2.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), id);
        telecom().registerPhoneAccount(PhoneAccount.builder(handle, label)
            .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Each SIM maps to the same TelephonyManager, whose shadow is CarrierTelephony, so a USSD
        // request for any SIM lands in its static fields.
        shadowOf(telephony).setTelephonyManagerForHandle(handle, telephony);
        return handle;
    }

    /**
     * Enters a number by tapping the keypad button labelled with each character.
     */
    static void keys(AppActivity app, String digits) {
        for (char digit : digits.toCharArray()) Screens.tap(app, String.valueOf(digit));
    }

    @Test public void dialFromTheKeypad() throws Exception {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // A long press on 0 enters a plus sign.
        Screens.find(app.getWindow().getDecorView(), "0").performLongClick();
        assertEquals("+", app.digits);
        Screens.tap(app, "拨打");
        // A lone plus is refused with an invalid-number toast.
        assertTrue(ShadowToast.showedToast("请输入有效号码"));
        app.digits = "";
        keys(app, "13800138000");
        Screens.tap(app, "拨打");
        // Not yet the default dialer: the role is asked for first.
        assertEquals(20, shadowOf(app).getNextStartedActivityForResult().requestCode);
        defaultDialer();
        Screens.tap(app, "拨打");
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Phone permissions are then requested with code 21.
        assertEquals(21, request.requestCode);
        grant(PHONE_PERMISSIONS);
        // Robolectric does not answer the request itself, so the grant is delivered by hand, which
        // places the call.
        app.onRequestPermissionsResult(21, PHONE_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.fromParts("tel", "13800138000", null), shadowOf(telecom()).getLastOutgoingCall().address);
        // A tel: link from another app fills the number, in the dialer and in the console.
        org.robolectric.android.controller.ActivityController<AppActivity> linkedRun = Robolectric.buildActivity(AppActivity.class,
            new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(138)%200000-1234"))).setup();
        AppActivity linked = linkedRun.get();
        // The link carries %20 as a space; only digits are compared, so any separators the dialer
        // keeps do not matter.
        assertTrue(linked.digits, linked.digits.replaceAll("[^0-9]", "").equals("13800001234"));
        // Digits edited and a tab chosen afterwards survive a rotation; the link is not applied again.
        keys(linked, "5");
        Screens.tap(linked, "联系人");
        // recreate rebuilds the activity as on rotation; the tab and 138000012345 show saved state
        // restored and the link not applied again, which would have reset the digits to
        // 13800001234.
        linked = linkedRun.recreate().get();
        assertEquals("联系人", linked.tab);
        assertTrue(linked.digits, linked.digits.replaceAll("[^0-9]", "").equals("138000012345"));
        MainActivity console = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_DIAL, Uri.parse("tel:13800001234"))).setup().get();
        // The console also takes the number from ACTION_DIAL.
        assertTrue(Screens.all(console).contains("13800001234"));
    }

    @Test public void historyIsReadFilteredSearchedOpenedAndDeleted() throws Exception {
        PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
        long now = System.currentTimeMillis();
        // A missed call from 王五 now and an incoming call from 赵六 a minute earlier.
        log.add("13511112222", "王五", CallLog.Calls.MISSED_TYPE, now, 0);
        log.add("13633334444", "赵六", CallLog.Calls.INCOMING_TYPE, now - 60_000, 125);
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(Screens.all(app).contains("赵六"));
        Screens.tap(app, "未接");
        assertFalse(Screens.all(app).contains("赵六"));
        assertTrue(Screens.all(app).contains("王五"));
        Screens.tap(app, "全部");
        // The search text is set and the screen rendered directly; 3633 occurs only in 赵六's
        // number.
        app.query = "3633";
        app.render();
        assertFalse(Screens.all(app).contains("王五"));
        assertTrue(Screens.all(app).contains("赵六"));
        Screens.tap(app, "查看赵六通话详情");
        assertTrue(Screens.all(app).contains("通话详情"));
        app.back();
        app.query = "";
        app.render();
        // Edit mode, select 王五, then delete with the selection count in the label.
        Screens.tap(app, "编辑");
        Screens.tap(app, "王五");
        Screens.tap(app, "删除（1）");
        // The deletion waits for the confirmation dialog.
        PlatformAccountTest.confirm("删除");
        try (android.database.Cursor rows = log.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            // Only 赵六's row is left in the provider.
            assertEquals(1, rows.getCount());
        }
        assertFalse(Screens.all(app).contains("王五"));
    }

    @Test public void contactsThroughTheSystemProvider() throws Exception {
        PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
        // 李雷 has two numbers; 韩梅梅 is added with the flag set, and the last step shows her account
        // as read-only.
        contacts.add("李雷", false, "13711112222", "13733334444");
        contacts.add("韩梅梅", true, "13855556666");
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Screens.tap(app, "联系人");
        // Waits until the name is on screen before searching.
        Screens.waitFor(app, "韩梅梅");
        // A name character, digits inside the second number, or a Latin letter must each leave
        // only 李雷.
        for (String query : new String[]{"李", "3733", "L"}) {
            app.contactQuery = query;
            app.render();
            assertTrue(query, Screens.all(app).contains("李雷") && !Screens.all(app).contains("韩梅梅"));
        }
        app.contactQuery = "";
        app.render();
        Screens.tap(app, "李雷");
        // Numbers are shown grouped 3-4-4.
        assertTrue(Screens.all(app).contains("137 3333 4444"));
        // Edit the second number.
        Screens.tap(app, "编辑");
        // Field names count numbers from 0, so phone1 is the second number.
        Screens.type(app, "phone1", "13799990000");
        Screens.tap(app, "保存联系人");
        Screens.waitFor(app, "137 9999 0000");
        // A new contact with two numbers.
        app.backstack.clear();
        app.tab = "联系人";
        app.page = "";
        app.contactId = -1;
        app.open("contactEdit");
        Screens.type(app, "name", "王小明");
        Screens.type(app, "phone0", "13911112222");
        Screens.tap(app, "添加号码");
        Screens.type(app, "phone1", "13911113333");
        Screens.tap(app, "保存联系人");
        Screens.waitFor(app, "139 1111 3333");
        // Reads the fake provider's database directly to check that both numbers were stored as
        // phone rows.
        try (android.database.Cursor rows = contacts.db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id = (SELECT _id FROM contacts WHERE display_name = '王小明') AND mimetype = ?",
                new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
            assertEquals(2, rows.getCount());
        }
        Screens.tap(app, "删除联系人");
        PlatformAccountTest.confirm("删除");
        // Deleting 王小明 leaves two contacts.
        Screens.waitFor(app, "共 2 位联系人");
        // A contact from a read-only account cannot be changed.
        Screens.tap(app, "韩梅梅");
        Screens.tap(app, "编辑");
        Screens.type(app, "name", "韩梅");
        Screens.tap(app, "保存联系人");
        // Saving a change to the flagged contact is refused with a read-only message.
        Screens.waitFor(app, "此联系人来自只读账户，无法修改");
    }

    /**
     * Idles the main looper first so a dialog shown by a posted task exists before the latest one
     * is fetched.
     */
    static android.app.AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void numberRulesAddTypedAndFromContactsRefuseRepeatsAndDelete() throws Exception {
        PhoneProviders.contacts().add("李雷", false, "13711112222");
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        app.open("rules");
        Screens.tap(app, "添加号码");
        // Item 1 of the add menu opens a field for typing a number.
        shadowOf(dialog()).clickOnItem(1);
        android.app.AlertDialog typed = dialog();
        Screens.first(typed.getWindow().getDecorView(), android.widget.EditText.class).setText("+86 135 0000 1111");
        typed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed +86 and spaces are stripped before storing.
        assertTrue(app.data.whitelist.contains("13500001111"));
        Screens.tap(app, "添加号码");
        shadowOf(dialog()).clickOnItem(0);
        // Item 0 picks from contacts, then the first contact, 李雷.
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(app.data.whitelist.contains("13711112222"));
        assertTrue(Screens.all(app).contains("李雷"));
        // The 0086 form of a listed number counts as a repeat and is refused.
        app.addRule("0086 13711112222");
        assertTrue(ShadowToast.showedToast("该号码已在白名单中"));
        Screens.tap(app, "编辑");
        Screens.tap(app, "选择 13500001111");
        Screens.tap(app, "删除（1）");
        PlatformAccountTest.confirm("删除");
        assertFalse(app.data.whitelist.contains("13500001111"));
        // Only the selected number is removed.
        assertTrue(app.data.whitelist.contains("13711112222"));
    }

    /** A logged-in app on its protection tab, the app being the default dialer with one SIM. */
    static AppActivity protectionTab() throws Exception {
        standin.PlatformStandIn.start();
        defaultDialer();
        grant(PHONE_PERMISSIONS);
        AppActivity app = PlatformAccountTest.loggedIn();
        Screens.tap(app, "通话防护");
        return app;
    }

    @Test public void forwardingDialogSendsTheCodeToTheChosenSimAndReadsTheAnswer() throws Exception {
        sim("1", "SIM 1");
        PhoneAccountHandle second = sim("2", "SIM 2");
        AppActivity app = protectionTab();
        Screens.switchFor(app, "呼叫转移").performClick();
        android.app.AlertDialog form = dialog();
        android.widget.EditText target = Screens.first(form.getWindow().getDecorView(), android.widget.EditText.class);
        // An empty target is refused and the form stays open.
        target.setText("");
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        target.setText(app.data.account);
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The account's own number is refused with an error on the field.
        assertEquals("转移号码不能是本机账号号码", String.valueOf(target.getError()));
        target.setText("13900002222");
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Two SIMs: the user picks one.
        shadowOf(dialog()).clickOnItem(1);
        // The request is built from the target number and the app's wait seconds.
        assertEquals("**61*13900002222*11*" + (app.data.waitSeconds) + "#", CarrierTelephony.request);
        // forwardingBusy stays set until the carrier answers or the wait ends.
        assertTrue(ProtectionSettings.forwardingBusy);
        CarrierTelephony.pending.onReceiveUssdResponse(null, CarrierTelephony.request, "OK");
        assertTrue(ShadowToast.showedToast("无人接听转移已开启"));
        assertTrue(ProtectionSettings.forwardingEnabled(app));
        assertTrue(ProtectionSettings.forwardingKnown(app));
        // The chosen SIM is stored as its flattened component name, a colon and its account id.
        assertEquals(second.getComponentName().flattenToString() + ":2", app.getSharedPreferences("rules", 0).getString("forwarding_sim", ""));
        // A refusal from the carrier, then no answer at all within 45 s.
        ProtectionSettings.sendForwarding(app, second, "##61#", false);
        CarrierTelephony.pending.onReceiveUssdResponseFailed(null, "##61#", -1);
        // A carrier failure shows a toast and leaves the recorded forwarding state unchanged.
        assertTrue(ShadowToast.showedToast("运营商未确认成功，请检查 SIM 卡、号码或系统呼叫转移设置"));
        assertTrue(ProtectionSettings.forwardingEnabled(app));
        ProtectionSettings.sendForwarding(app, second, "##61#", false);
        // No answer within 45 s of Robolectric time gives a toast, marks the state unknown and
        // clears forwardingBusy.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("暂时无法确认转移结果，请通过运营商查询后重试"));
        assertFalse(ProtectionSettings.forwardingKnown(app));
        assertFalse(ProtectionSettings.forwardingBusy);
    }

    @Test public void protectionOffErasesForwardingThroughTheDialer() throws Exception {
        PhoneAccountHandle only = sim("1", "SIM 1");
        AppActivity app = protectionTab();
        // Checking the switch labelled as protection off turns routing on.
        Screens.switchFor(app, "防护未开启").setChecked(true);
        assertTrue(app.getSharedPreferences("rules", 0).getBoolean("enabled", false));
        // Records forwarding as on for the only SIM, so turning protection off has something to
        // erase.
        ProtectionSettings.forwardingResult(app, true, only.getComponentName().flattenToString() + ":1", true);
        app.render();
        Screens.switchFor(app, "防护已开启").setChecked(false);
        assertFalse(app.getSharedPreferences("rules", 0).getBoolean("enabled", true));
        // Turning protection off dials ##61# as a call through Telecom rather than USSD, and the
        // stop file appears in filesDir.
        assertEquals(Uri.fromParts("tel", "##61#", null), shadowOf(telecom()).getLastOutgoingCall().address);
        assertTrue(new java.io.File(app.getFilesDir(), "stop").exists());
    }
}
