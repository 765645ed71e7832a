/*
 * Drives the preview edition's screens through their visible labels, with no real phone or
 * platform behind them. Each test changes the sample data held in app.data by tapping, typing and
 * confirming, then checks both that data and the text on screen. Dialing hands the number to a
 * CallActivity built from the started intent. Deletions go through the confirm dialog that
 * PlatformAccountTest.confirm answers.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The preview edition (package com.valsanex.ancall.preview): every screen on sample data. */
@RunWith(RobolectricTestRunner.class)
public class PreviewEditionTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts on a fresh activity
     * with its own sample data.
     */
    final AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();

    /**
     * Joins every visible, non-empty text of the activity's window with newlines, so contains()
     * checks for text anywhere on the current page.
     */
    String screen() { return Screens.all(app); }

    @Test public void dialOpensThePreviewCallScreen() throws Exception {
        assertFalse(app.realPhone());
        for (String digit : new String[]{"1", "3", "8"}) Screens.tap(app, digit);
        Screens.tap(app, "拨打");
        // Robolectric records the dial intent instead of starting it, so the call screen is built
        // from that intent by hand on the next line.
        Intent dial = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("138", dial.getStringExtra("number"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, dial).setup().get();
        assertTrue(call.preview());
        assertTrue(Screens.all(call).contains("界面预览 · 未发起真实通话"));
        Screens.tap(call, "静音");
        // In preview, mute only sets a demo flag on the activity.
        assertTrue(call.demoMute);
        Screens.tap(call, "免提");
        Screens.tap(call, "键盘");
        Screens.tap(call, "5");
        // The whole screen is the failure message, so a missing "5" shows what the keypad
        // displayed instead.
        assertTrue(Screens.all(call), Screens.all(call).contains("5"));
    }

    @Test public void sampleContactIsCreatedEditedAndDeleted() throws Exception {
        Screens.tap(app, "联系人");
        // After switching to the contacts tab, the edit page is opened by its page name rather
        // than through a tapped control.
        app.open("contactEdit");
        Screens.type(app, "name", "王小明");
        Screens.type(app, "phone0", "13911112222");
        Screens.tap(app, "保存联系人");
        assertTrue(ShadowToast.showedToast("联系人已保存"));
        // The saved number is shown grouped 3-4-4, so "13911112222" appears as "139 1111 2222".
        assertTrue(screen().contains("139 1111 2222"));
        Screens.tap(app, "编辑");
        Screens.type(app, "phone0", "13911113333");
        Screens.tap(app, "保存联系人");
        assertTrue(screen().contains("139 1111 3333"));
        Screens.tap(app, "删除联系人");
        PlatformAccountTest.confirm("删除");
        assertFalse(screen().contains("王小明"));
        // After one contact is added and the same one deleted, the list must be back to six.
        assertEquals(6, app.data.contacts.size());
    }

    @Test public void historyRowsAreSelectedAndDeleted() throws Exception {
        int before = app.data.history.size();
        Screens.tap(app, "编辑");
        Screens.tap(app, "全选");
        // The delete button's label carries the selected count in full-width brackets, so with
        // five rows it reads "删除（5）".
        Screens.tap(app, "删除（" + before + "）");
        PlatformAccountTest.confirm("删除");
        assertTrue(app.data.history.isEmpty());
    }

    @Test public void protectionAndForwardingNeedTheSampleLogin() throws Exception {
        Screens.tap(app, "通话防护");
        Screens.switchFor(app, "防护未开启").setChecked(true);
        assertTrue(app.data.protection);
        // A click, unlike setChecked, goes through the switch's click path, which opens the
        // forwarding dialog; idling the looper lets that dialog show.
        Screens.switchFor(app, "呼叫转移").performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText target = Screens.first(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        target.setText(app.data.account);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The account's own number is refused with an error on the field, and the dialog stays
        // open for a second try.
        assertEquals("转移号码不能是本机账号号码", target.getError().toString());
        target.setText("13900002222");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.data.forwarding);
        Screens.switchFor(app, "防护已开启").setChecked(false);
        // Switching protection off also clears forwarding.
        assertFalse(app.data.forwarding);
        // Logged out, the switch gives way to the sample login, which takes any mobile number.
        app.data.logout();
        app.render();
        // Logged out, the page shows no switch at all.
        assertEquals(null, Screens.first(app.getWindow().getDecorView(), Switch.class));
        Screens.tap(app, "登录 / 注册");
        Screens.type(app, "account", "123");
        Screens.tap(app, "体验登录");
        // "123" is not a mobile number, so the sample login refuses it.
        assertFalse(app.data.loggedIn);
        Screens.type(app, "account", "13700001111");
        Screens.tap(app, "体验登录");
        assertTrue(app.data.loggedIn);
        Screens.switchFor(app, "防护未开启").setChecked(true);
        assertTrue(app.data.protection);
    }

    @Test public void voiceResponsesAndOwnerAreSaved() throws Exception {
        app.open("voice");
        Screens.tap(app, "选择沉稳男声");
        Screens.tap(app, "保存音色");
        assertEquals("沉稳男声", app.data.voice);
        app.open("responses");
        Screens.type(app, "opening", "");
        Screens.tap(app, "保存设置");
        // An empty opening line blocks saving and raises a toast instead.
        assertTrue(ShadowToast.showedToast("请填写开场白、应答规则和结束语"));
        Screens.type(app, "opening", "您好，请讲。");
        Screens.tap(app, "保存设置");
        assertEquals("您好，请讲。", app.data.opening);
        app.open("personal");
        Screens.type(app, "owner", "   ");
        Screens.tap(app, "保存信息");
        // A name of spaces only counts as empty, and the error is set on the registered field.
        assertEquals("请输入 1–40 个字的姓名", app.fields.get("owner").getError().toString());
        Screens.type(app, "owner", "  李雷 ");
        Screens.tap(app, "保存信息");
        // Surrounding spaces are trimmed before the name is stored.
        assertEquals("李雷", app.data.owner);
    }

    @Test public void sampleRecordIsDeletedAndSampleDataRestored() throws Exception {
        app.open("records");
        // The delete control is found by its full label, which includes the record's number, time
        // and duration.
        Screens.tap(app, "删除防护记录 138 0000 5678 今天 09:30 · 通话时长 02:18");
        PlatformAccountTest.confirm("删除");
        assertTrue(screen().contains("暂无防护记录"));
        // Dropping a contact first means the restore has something to put back.
        app.data.deleteContacts(java.util.Set.of(app.data.contacts.get(0).id));
        app.open("settings");
        Screens.tap(app, "恢复界面示例数据");
        PlatformAccountTest.confirm("恢复");
        assertTrue(ShadowToast.showedToast("已恢复示例数据"));
        // A fresh UiState holds the sample data, so its contact count is what a restore must
        // reach.
        assertEquals(new UiState().contacts.size(), app.data.contacts.size());
        app.open("records");
        assertTrue(screen().contains("138 0000 5678"));
    }
}
