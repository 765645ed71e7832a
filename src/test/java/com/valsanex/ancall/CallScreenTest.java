/*
 * Drives the in-call screen and the console under Robolectric by tapping labelled views, with
 * calls built by the Phone fake and handed straight to RoutingService.onCallAdded. Phone only
 * posts each request the app makes of a call to the main looper, so every tap that changes a call
 * is followed by Phone.until, and the screen is re-rendered by hand before the next tap. Routing
 * is switched off before every test and the static service handle cleared after it.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The in-call screen and the routing console, with calls delivered by the phone. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * JUnit builds a new instance per test, so each test's call ids and request log start empty.
     */
    final Phone phone = new Phone();
    RoutingService service;

    @Before public void routing() {
        // Routing off: every call here is the user's own.
        RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0).edit().putBoolean("enabled", false).commit();
        // The preference is committed before the service is built, so routing is already off when
        // it starts.
        service = Robolectric.buildService(RoutingService.class).create().get();
    }

    /**
     * Phone.end calls onCallRemoved on RoutingService.instance when it is set, so a leftover
     * handle would reach a service from an earlier test.
     */
    @After public void hangUp() { RoutingService.instance = null; }

    @Test public void answerMuteKeypadSpeakerSwitchHangUpAndReturn() throws Exception {
        Call first = phone.incoming("13511112222");
        service.onCallAdded(first);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertTrue(Screens.all(screen).contains("来电"));
        Screens.tap(screen, "接听");
        // The answer is posted by Phone's adapter, so the call only turns active once until lets
        // the looper run.
        Phone.until(() -> first.getState() == Call.STATE_ACTIVE, "the answer");
        screen.render();
        Screens.tap(screen, "静音");
        assertTrue(service.getCallAudioState().isMuted());
        Screens.tap(screen, "键盘");
        Screens.tap(screen, "5");
        // Phone logs each request as the method name plus its second argument, here the tapped
        // digit.
        assertTrue(phone.requests.contains("playDtmfTone 5"));
        Screens.tap(screen, "免提");
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
        // A second call, put on hold by the first, then switched to and resumed.
        Call second = phone.call("13633334444", Call.STATE_HOLDING, Call.Details.DIRECTION_OUTGOING);
        service.onCallAdded(second);
        screen.render();
        // Picks the held call by its row label, the number plus the holding state.
        Screens.tap(screen, "13633334444 · 保持中");
        Screens.tap(screen, "恢复通话");
        Phone.until(() -> second.getState() == Call.STATE_ACTIVE, "the resume");
        screen.render();
        Screens.tap(screen, "挂断");
        Phone.until(() -> second.getState() == Call.STATE_DISCONNECTED, "the hang-up");
        // Ending the first call resets the audio mode and calls onCallRemoved, leaving no call on
        // screen.
        phone.end(first);
        screen.render();
        assertTrue(Screens.all(screen).contains("通话结束 5 秒后自动返回通话记录"));
        // Moving Robolectric's clock 5 s fires the delayed return to the call history, which also
        // finishes the screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppActivity.ACTION_HISTORY, history.getAction());
        assertTrue(screen.isFinishing());
    }

    @Test public void ringingCallIsRejected() throws Exception {
        Call call = phone.incoming("13511112222");
        service.onCallAdded(call);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        Screens.tap(screen, "拒接");
        Phone.until(() -> call.getState() == Call.STATE_DISCONNECTED, "the rejection");
        // The reject request is logged with its second argument, false.
        assertTrue(phone.requests.contains("rejectCall false"));
    }

    @Test public void consoleShowsStatusAndControlsCalls() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Both files are in filesDir before the console starts, so its first load reads them.
        Files.write(new File(context.getFilesDir(), "routing.txt").toPath(), "命中白名单，保留人工接听或运营商转移\n".getBytes("UTF-8"));
        Files.write(new File(context.getFilesDir(), "status.txt").toPath(), "CB PROBE_OK：示例\n其他输出\n".getBytes("UTF-8"));
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the loaded text is on screen.
        ShadowLooper.idleMainLooper();
        String status = Screens.all(console);
        assertTrue(status, status.contains("来电分流：关闭") && status.contains("命中白名单") && status.contains("PROBE_OK：示例"));
        // Only the line starting with CB reaches the status display; the other output line is
        // dropped.
        assertFalse(status.contains("其他输出"));
        Screens.tap(console, "开启来电分流");
        assertTrue(context.getSharedPreferences("rules", 0).getBoolean("enabled", false));
        // Turning routing on also starts an activity for result with request code 1.
        assertEquals(1, shadowOf(console).getNextStartedActivityForResult().requestCode);
        Screens.tap(console, "关闭分流并停止音频");
        assertFalse(context.getSharedPreferences("rules", 0).getBoolean("enabled", true));
        Call call = phone.incoming("13511112222");
        service.onCallAdded(call);
        Screens.tap(console, "音频接口自检");
        // While a call is present the self-test is refused with a toast asking to run it after the
        // call.
        assertTrue(ShadowToast.showedToast("请在通话结束后自检"));
        Screens.tap(console, "人工接听");
        Phone.until(() -> call.getState() == Call.STATE_ACTIVE, "the manual answer");
        Screens.tap(console, "挂断 / 拒接");
        Phone.until(() -> call.getState() == Call.STATE_DISCONNECTED, "the hang-up");
        // CALL_PHONE is granted only now, just before dialing.
        shadowOf(console.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Screens.first(console.getWindow().getDecorView(), android.widget.EditText.class).setText("(138) 0000-1234");
        Screens.tap(console, "拨号");
        // The typed brackets, space and dash are stripped, leaving 13800001234.
        assertEquals(android.net.Uri.fromParts("tel", "13800001234", null),
            shadowOf(context.getSystemService(android.telecom.TelecomManager.class)).getLastOutgoingCall().address);
    }

    /**
     * Ringing beats active and active beats held: a held call alone is foreground, then the active
     * call, then the ringing one.
     */
    @Test public void foregroundCallAndStateNames() {
        Call active = phone.call("13611112222", Call.STATE_ACTIVE, Call.Details.DIRECTION_OUTGOING);
        Call held = phone.call("13633334444", Call.STATE_HOLDING, Call.Details.DIRECTION_OUTGOING);
        service.onCallAdded(held);
        assertEquals(held, service.foreground().call);
        service.onCallAdded(active);
        assertEquals(active, service.foreground().call);
        Call ringing = phone.incoming("13511112222");
        service.onCallAdded(ringing);
        assertEquals(ringing, service.foreground().call);
        assertEquals("响铃中", RoutingService.stateName(Call.STATE_RINGING));
        assertEquals("请选择 SIM 卡", RoutingService.stateName(Call.STATE_SELECT_PHONE_ACCOUNT));
        // An unknown state code falls back to a label carrying the number.
        assertEquals("连接状态 99", RoutingService.stateName(99));
    }
}
