/*
 * Drives the app's account features end to end. A PlatformStandIn server is started before each
 * test; tests act through AppActivity's screens with the Screens helpers. They then check both the
 * screen text and what the server's PlatformStandIn.Account holds. Platform requests finish
 * asynchronously, tracked by activity.platform.busy, so tests wait with Screens.waitFor and idle
 * and close dialogs with confirm. loggedIn saves a session and renders the account tab, and leave
 * and restore alter and put back an account's quota.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformStandIn;

/** The platform's jobs, from their screens, through the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAccountTest {
    /**
     * An account the platform accepts; tests look its server record up by PHONE.
     */
    static final String PHONE = "13800138000", PASSWORD = "correct-horse-battery";
    PlatformStandIn platform;

    /**
     * Started before each test; the app reaches it through PlatformClient.
     */
    @Before public void platform() throws Exception { platform = PlatformStandIn.start(); }

    /** A logged-in app on the 我的 tab, its account refreshed. */
    static AppActivity loggedIn() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The session is saved to the app's files before sync, so the activity's platform object
        // works with this login when the tab renders.
        PlatformClient.login(activity.getFilesDir(), PHONE, PASSWORD, "test", true, false);
        activity.platform.sync();
        activity.tab = "我的";
        activity.render();
        activity.platform.refresh();
        // The minutes line showing means the account refresh has landed; idle then lets any
        // request still running finish, so each test starts with none pending.
        Screens.waitFor(activity, "分钟");
        idle(activity);
        return activity;
    }

    static void page(AppActivity activity, String page, String shows) throws Exception {
        // Opens the page, asks for fresh platform data, waits for the expected text, then for the
        // request to end.
        activity.open(page);
        activity.platform.refresh();
        Screens.waitFor(activity, shows);
        idle(activity);
    }

    /** Waits for the platform request in flight, if any. */
    static void idle(AppActivity activity) throws Exception {
        // Phone.until polls the condition; the text names what is awaited.
        Phone.until(() -> !activity.platform.busy, "the platform request");
    }

    static void confirm(String button) {
        // Acts on the newest dialog only, and its message goes into the assertion so a failure
        // shows which dialog appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage() + "", dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's handlers before the test continues.
        ShadowLooper.idleMainLooper();
    }

    @Test public void passwordLoginShowsQuotaThenLogsOut() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Screens.tap(activity, "我的");
        Screens.tap(activity, "登录账号");
        Screens.type(activity, "phone", PHONE);
        Screens.type(activity, "password", PASSWORD);
        Screens.tap(activity, "登录并绑定本机");
        // An earlier login from another installation bound the account elsewhere.
        while (activity.page.equals("login")) {
            // Loops until the page leaves login, confirming the rebind dialog whenever one shows;
            // the short sleep lets the background login answer.
            ShadowLooper.idleMainLooper();
            AlertDialog bound = ShadowAlertDialog.getLatestAlertDialog();
            if (bound != null && bound.isShowing()) confirm("确认换绑");
            Thread.sleep(20);
        }
        // A fresh account shows 0 minutes used, with the middle of 13800138000 masked as 138 ****
        // 8000.
        Screens.waitFor(activity, "已占用 0 分钟");
        assertTrue(Screens.all(activity).contains("138 **** 8000"));
        Screens.tap(activity, "退出登录");
        confirm("退出");
        Screens.waitFor(activity, "尚未登录");
        // Logging out clears the session in the saved file, not just on screen.
        assertFalse(PlatformClient.loggedIn(PlatformClient.load(activity.getFilesDir())));
    }

    @Test public void smsLoginAsksBeforeMovingTheAccountToThisPhone() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.open("login");
        Screens.tap(activity, "短信验证码");
        Screens.type(activity, "phone", "13900139000");
        Screens.tap(activity, "获取验证码");
        Screens.waitFor(activity, "验证码已发送，5 分钟内有效，请勿告知他人");
        // The server logs each code it would text, and the last six characters of the newest line
        // are typed in as the code.
        List<String> log = platform.log();
        String line = log.get(log.size() - 1);
        assertTrue(line, line.startsWith("SMS code for 13900139000: "));
        Screens.type(activity, "sms_code", line.substring(line.length() - 6));
        Screens.tap(activity, "登录并绑定本机");
        // Login pauses for the rebind confirmation and completes only after it.
        Screens.waitFor(activity, "需确认换绑");
        confirm("确认换绑");
        Screens.waitFor(activity, "登录成功");
        // The saved session now belongs to the SMS number.
        assertEquals("13900139000", PlatformClient.load(activity.getFilesDir()).getString("phone"));
    }

    @Test public void loginRefusalsAndExpiredSessions() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.open("login");
        Screens.type(activity, "phone", PHONE);
        Screens.type(activity, "password", "wrong-password-123");
        Screens.tap(activity, "登录并绑定本机");
        Screens.waitFor(activity, "账号或密码不正确");
        // A wrong password leaves the app on the login page.
        assertEquals("login", activity.page);
        // A token the platform no longer knows answers 401, which logs the app out.
        JSONObject config = PlatformClient.load(activity.getFilesDir());
        // A well-formed token with a distant expiry, so the logout can only come from the server's
        // answer.
        config.put("token", "A".repeat(43)).put("expires", "2099-01-01T00:00:00Z").put("phone", PHONE);
        PlatformClient.save(activity.getFilesDir(), config);
        // sync reloads the edited file into the activity before the refresh sends the token.
        activity.platform.sync();
        activity.back();
        activity.tab = "我的";
        activity.render();
        activity.platform.refresh();
        Screens.waitFor(activity, "尚未登录");
        assertFalse(activity.data.loggedIn);
    }

    /** Leaves the account the given seconds of talk time; returns what it used before. */
    static long[] leave(PlatformStandIn.Account account, long seconds) throws Exception {
        // Sets each plan's used_seconds to its total minutes times 60, minus the given seconds on
        // the first plan only. A 10-minute first plan with seconds 30 gets 570, leaving 30
        // seconds, and every other plan is left with none.
        long[] used = new long[account.entitlements.size()];
        for (int i = 0; i < used.length; i++) {
            JSONObject plan = account.entitlements.get(i);
            used[i] = plan.optLong("used_seconds");
            plan.put("used_seconds", plan.getLong("total") * 60 - (i == 0 ? seconds : 0));
        }
        return used;
    }

    static void restore(PlatformStandIn.Account account, long[] used) throws Exception {
        // Writes back the values leave returned, by index, so the entitlements list must keep the
        // same length and order in between.
        for (int i = 0; i < used.length; i++) account.entitlements.get(i).put("used_seconds", used[i]);
    }

    @Test public void quotaExhaustedStopsTheReadyCheck() throws Exception {
        AppActivity activity = loggedIn();
        PlatformStandIn.Account account = platform.account(PHONE);
        // Nothing left on any plan; the finally puts the old usage back whether or not ready
        // throws.
        long[] used = leave(account, 0);
        try {
            // A client built from the saved session must refuse with code quota_exhausted.
            new PlatformClient(PlatformClient.load(activity.getFilesDir())).ready("official-vivi");
            fail("no minutes left");
        } catch (PlatformClient.Problem problem) {
            assertEquals("quota_exhausted", problem.code);
        } finally {
            restore(account, used);
        }
    }

    @Test public void accountPackagesAndUsagePages() throws Exception {
        AppActivity activity = loggedIn();
        // Both pages open from the account tab and show the trial package and the call detail.
        Screens.tap(activity, "套餐与用量");
        Screens.waitFor(activity, "我的套餐");
        assertTrue(Screens.all(activity).contains("体验套餐"));
        Screens.tap(activity, "查看通话用量明细");
        Screens.waitFor(activity, "通话明细");
    }

    @Test public void buyingAPackageStaysUnpaidUntilTheOrderCloses() throws Exception {
        AppActivity activity = loggedIn();
        page(activity, "buyPackages", "月度防护");
        Screens.tap(activity, "立即购买");
        // The payment ends in the cancel message without paying, and the server's order stays
        // pending.
        confirm("支付宝支付");
        Screens.waitFor(activity, "已取消支付，可在订单中继续付款");
        PlatformStandIn.Account account = platform.account(PHONE);
        JSONObject order = account.orders.get(0);
        assertEquals("pending", order.getString("status"));
        Screens.waitFor(activity, "查询支付结果");
        Screens.tap(activity, "查询支付结果");
        // Querying before payment reports that nothing has arrived yet.
        Screens.waitFor(activity, "尚未确认到账，请稍后重试");
        idle(activity);
        // Clearing toasts keeps the earlier cancel message from satisfying the next wait.
        ShadowToast.reset();
        Screens.tap(activity, "继续支付宝支付");
        confirm("去支付");
        Screens.waitFor(activity, "已取消支付，可在订单中继续付款");
        // The payment window ends; only a closed order can be deleted.
        order.put("expires_ms", 0);
        // An expires_ms of 0 closes the payment window, and the refresh brings up the delete
        // action.
        activity.platform.refresh();
        Screens.waitFor(activity, "删除订单");
        Screens.tap(activity, "删除订单");
        confirm("删除");
        Screens.waitFor(activity, "订单已删除");
        // Deleting empties the server's list, so the next order is again at index 0.
        assertTrue(account.orders.isEmpty());
        // Paid only when the test itself marks it so: the check then opens the package.
        page(activity, "buyPackages", "季度防护");
        PlatformClient client = new PlatformClient(PlatformClient.load(activity.getFilesDir()));
        // Minutes before the purchase, compared after payment below.
        int minutes = client.get("/me").getInt("minutes_remaining");
        // Catalog item 1 goes through the activity's purchase confirmation directly, rather than
        // through a tap.
        activity.platform.confirmPurchase(activity.platform.catalog.getJSONArray("items").getJSONObject(1));
        confirm("支付宝支付");
        Screens.waitFor(activity, "查询支付结果");
        idle(activity);
        // The order is paid only once markPaid changes it on the server; the next query then
        // reports the package opened.
        platform.markPaid(PHONE, account.orders.get(0).getString("id"));
        ShadowToast.reset();
        Screens.tap(activity, "查询支付结果");
        Screens.waitFor(activity, "已开通");
        // The package adds 360 minutes to minutes_remaining.
        assertEquals(minutes + 360, client.get("/me").getInt("minutes_remaining"));
    }

    @Test public void choosingAVoiceAndPlayingItsPreview() throws Exception {
        AppActivity activity = loggedIn();
        // Every media source reports a 1500 ms duration with no preparation delay, so the preview
        // can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        page(activity, "voice", "晓岚");
        Screens.tap(activity, "晓岚");
        ShadowLooper.idleMainLooper();
        // Tapping a voice saves its id to the config file straight away.
        assertEquals("official-lan", PlatformClient.load(activity.getFilesDir()).getString("voice_id"));
        Screens.tap(activity, "试听");
        Screens.waitFor(activity, "正在试听");
    }

    @Test public void cloneRecordsSubmitsAndQueries() throws Exception {
        AppActivity activity = loggedIn();
        // RECORD_AUDIO is granted up front, so recording starts without a permission prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        page(activity, "clone", "开始录制");
        Screens.tap(activity, "确认这是本人声音，同意用于声音复刻");
        Screens.tap(activity, "开始录制");
        Screens.waitFor(activity, "提交复刻");
        // The recording shows 60 seconds by the time the submit action appears.
        assertTrue(Screens.all(activity).contains("已录制 60 秒"));
        Screens.tap(activity, "提交复刻");
        confirm("提交");
        Screens.waitFor(activity, "复刻任务");
        String job = platform.account(PHONE).clones.get(0).getString("id");
        // After a 2.1 s wait the query reports success with the same job id, so querying reads the
        // existing job instead of submitting another.
        Thread.sleep(2_100);
        Screens.tap(activity, "复刻任务");
        Screens.waitFor(activity, "复刻成功");
        assertEquals(job, platform.account(PHONE).clones.get(0).getString("id"));
    }

    @Test public void templatesFillTheResponsesThenOwnerIsSaved() throws Exception {
        AppActivity activity = loggedIn();
        activity.open("responses");
        idle(activity);
        Screens.tap(activity, "从平台话术模板填入");
        Screens.waitFor(activity, "正在加载话术模板…");
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the templates");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 1 of the template list; its opening text is checked below.
        Shadows.shadowOf(list).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        confirm("填入");
        assertEquals("你好，请问是快递吗？", activity.fields.get("opening").getText().toString());
        Screens.tap(activity, "保存设置");
        Screens.waitFor(activity, "已保存，下次接听生效");
        // Saving settings writes opening into the config file.
        assertEquals("你好，请问是快递吗？", PlatformClient.load(activity.getFilesDir()).getString("opening"));
        activity.open("personal");
        Screens.type(activity, "owner", "王小明");
        Screens.tap(activity, "保存信息");
        ShadowLooper.idleMainLooper();
        // Saving personal info writes owner_name once the main looper has run.
        assertEquals("王小明", PlatformClient.load(activity.getFilesDir()).getString("owner_name"));
    }

    @Test public void settingsUpdateFindsDownloadsAndInstallsARelease() throws Exception {
        AppActivity activity = loggedIn();
        activity.open("settings");
        // The update row's label carries the version of the server's release.
        Screens.tap(activity, "检查更新，有新版本 0.67");
        Screens.waitFor(activity, "修复若干问题，改进来电识别。");
        confirm("立即更新");
        // The download is done once updater.download is back to null. The file must match the
        // release's size_bytes, and one installer session must be open.
        Phone.until(() -> activity.updater.download == null, "the download");
        File apk = new File(activity.getFilesDir(), "update.apk");
        assertEquals(platform.release.getLong("size_bytes"), apk.length());
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Without a newer release the same row says the app is current.
        JSONObject release = platform.release;
        // publish(null) leaves no newer release, and the finally puts the original release object
        // back.
        platform.publish(null);
        try {
            activity.updater.check(true);
            Screens.waitFor(activity, "已是最新版本");
        } finally {
            platform.release = release;
        }
    }

    @Test public void consolePlatformSelfTestWritesItsLine() throws Exception {
        AppActivity app = loggedIn();
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(console, "平台连接自检");
        // The console's self-test button starts TestService with cloudProbe set. Robolectric only
        // records the start, so the test builds the service and calls onStartCommand itself.
        Intent started = Shadows.shadowOf(app.getApplication()).getNextStartedService();
        assertTrue(started.getBooleanExtra("cloudProbe", false));
        TestService service = Robolectric.buildService(TestService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        File status = new File(app.getFilesDir(), "status.txt");
        // The result line is read from status.txt only after TestService.running turns false.
        Phone.until(() -> !TestService.running, "the self-test run");
        String text = new String(Files.readAllBytes(status.toPath()), "UTF-8");
        assertTrue(text, text.contains("CB 平台登录、额度和音色检查通过"));
    }
}
