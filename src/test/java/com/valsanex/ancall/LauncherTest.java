/*
 * Starts AppActivity and checks that each of its four tab labels is among the texts of the
 * window's views.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test public void launcherOpensWithFourTabs() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String screen = Screens.all(activity);
        for (String tab : new String[]{"电话", "联系人", "通话防护", "我的"}) {
            // The full screen text only serves the failure message.
            assertTrue(tab + " in\n" + screen, Screens.texts(activity.getWindow().getDecorView()).contains(tab));
        }
    }
}
