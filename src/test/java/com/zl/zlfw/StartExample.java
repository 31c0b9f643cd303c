/*
 * Boots the app through Robolectric as a device launch would and prints three things: the
 * application class the manifest names, the activity the launcher starts next, and
 * BundleBridge.info. It asserts nothing, so it fails only when a step throws. For example, a null
 * launch intent or a launcher that starts nothing makes the getComponent calls throw.
 */
package com.zl.zlfw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zl.zlfw.update.BundleBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: Robolectric creates the manifest's application, then the
 * launcher activity runs. Then it does the front end's first step once. Run by the README's start
 * command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is found from the launch intent's component. setup() runs create,
        // start and resume, so whatever the launcher starts during them is queued for
        // getNextStartedActivity.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher " + launcher.getClass().getName() + " opened "
                + opened.getComponent().getClassName());
        System.out.println("BundleBridge.info: " + BundleBridge.info(context));
    }
}
