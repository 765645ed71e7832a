package com.valsanex.ancall;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens the package's MAIN/LAUNCHER activity as a phone's launcher does, in
 * Robolectric, prints the texts on the screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        // The platform the app signs in to and calls: the stand-in in stubs/platform.
        standin.PlatformStandIn.start();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName);
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>)
            Class.forName(launcher.activityInfo.name);
        android.app.Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        File png = Screens.png(activity, new File("target/start-" + packageName + ".png"));
        System.out.println("== " + packageName + " / " + launcher.activityInfo.name + " ==");
        System.out.println(Screens.all(activity));
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
