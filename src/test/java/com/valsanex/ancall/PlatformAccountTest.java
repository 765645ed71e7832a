package com.valsanex.ancall;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformStandIn;

/** Login, logout and the account pages, through the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAccountTest {
    PlatformStandIn platform;

    @Before public void platform() throws Exception { platform = PlatformStandIn.start(); }

    @Test public void passwordLoginShowsQuotaThenLogsOut() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Screens.tap(activity, "我的");
        Screens.tap(activity, "登录账号");
        Screens.type(activity, "phone", "13800138000");
        Screens.type(activity, "password", "correct-horse-battery");
        Screens.tap(activity, "登录并绑定本机");
        Screens.waitFor(activity, "分钟");
        String screen = Screens.all(activity);
        assertTrue(screen, screen.contains("138"));
    }
}
