/*
 * Tests the start-up recovery that BundleGuardApplication runs and the UpdateEntryActivity
 * launcher, which share the app_resource_guard preferences and the www folder under the data
 * directory. Each recovery test writes the preferences and files an earlier boot would have left.
 * It then runs the application's attach step again to play the next boot, and checks the live www,
 * the pending release, blocked ids and events. The launcher tests check that a clean start goes
 * straight to PandoraEntry. They also check that a stored recoveryError shows a dialog whose
 * restore runs on a thread named resource-baseline.
 */
package com.zl.zlfw.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 1 and 2: recovery before the runtime when the application starts, and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static final String WWW_ASSET = "apps/__UNI__276D125/www/manifest.json";

    /**
     * Robolectric has already started the manifest's application before each test, so first-boot
     * effects such as lastNativeCode exist when the test body runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("app_resource_guard", Context.MODE_PRIVATE);
    private final File root = new File(app.getApplicationInfo().dataDir, "apps/__UNI__276D125");

    /** Starts the manifest's application once more, as Android does on the next boot. */
    private void restartApplication() {
        // attach is not public, so it is called by reflection; a new instance with the existing
        // base context recovers against the same preferences and files.
        ReflectionHelpers.callInstanceMethod(Application.class, new BundleGuardApplication(), "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String bundledManifest(Context context) throws Exception {
        try (InputStream input = context.getAssets().open(WWW_ASSET)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The preferences and files that a boot of release 7 that never reached healthy leaves. */
    private void leaveUnhealthyBoot(int attempts) throws Exception {
        // The live www holds 2.0.0 and the confirmed snapshot 1.5.0, so the manifest's version
        // name shows which copy recovery left in place.
        write(new File(root, "www/manifest.json"), "{\"version\":{\"name\":\"2.0.0\"}}");
        write(new File(app.getFilesDir(), "app-resource-guard/confirmed-www/manifest.json"),
                "{\"version\":{\"name\":\"1.5.0\"}}");
        // pending marks release 7 as installed with the given attempt count, and root points
        // recovery at the app folder above.
        preferences.edit().putString("root", root.getCanonicalPath())
                .putString("pending", "{\"releaseId\":7,\"versionCode\":2,\"installed\":true,\"attempts\":"
                        + attempts + "}").commit();
    }

    @Test
    public void freshStartStoresTheNativeCode() {
        // The first boot must have stored the current native code, 100, and left no recoveryError.
        assertEquals(100, preferences.getInt("lastNativeCode", 0));
        assertFalse(preferences.contains("recoveryError"));
    }

    @Test
    public void unhealthyReleaseIsRolledBackToTheSnapshot() throws Exception {
        // With attempts=1 this boot rolls back. The snapshot's 1.5.0 is copied in, 7 is blocked, a
        // ROLLED_BACK event is logged and pending becomes {}.
        leaveUnhealthyBoot(1);
        restartApplication();
        assertTrue(read(new File(root, "www/manifest.json")).contains("1.5.0"));
        assertEquals("[7]", preferences.getString("blockedReleaseIds", ""));
        assertEquals("ROLLED_BACK", new JSONArray(preferences.getString("events", "[]"))
                .getJSONObject(0).getString("result"));
        assertEquals("{}", preferences.getString("pending", ""));
    }

    @Test
    public void installedReleaseGetsOneTry() throws Exception {
        // With attempts=0 the boot only counts the try, 0 to 1, and keeps 2.0.0 in place.
        leaveUnhealthyBoot(0);
        restartApplication();
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        assertEquals(1, pending.getInt("attempts"));
        assertTrue(read(new File(root, "www/manifest.json")).contains("2.0.0"));
    }

    @Test
    public void nativeUpgradeRestoresTheBundledWww() throws Exception {
        leaveUnhealthyBoot(0);
        // lastNativeCode 99 below the current 100 makes the bundled www win over both the release
        // and the snapshot. appliedReleaseId resets to 0 and 100 is stored.
        preferences.edit().putInt("lastNativeCode", 99).putLong("appliedReleaseId", 5).commit();
        restartApplication();
        assertEquals(bundledManifest(app), read(new File(root, "www/manifest.json")));
        assertEquals(0, preferences.getLong("appliedReleaseId", -1));
        assertEquals(100, preferences.getInt("lastNativeCode", 0));
    }

    @Test
    public void failedRecoveryLeavesRecoveryError() throws Exception {
        leaveUnhealthyBoot(1);
        // Pointing root at the files directory instead of the app folder makes the rollback fail.
        // attach must not throw; the failure is expected in recoveryError.
        preferences.edit().putString("root", app.getFilesDir().getCanonicalPath()).commit();
        restartApplication();
        assertFalse(preferences.getString("recoveryError", "").isEmpty());
    }

    @Test
    public void launcherOpensTheRuntime() {
        UpdateEntryActivity activity = Robolectric.buildActivity(UpdateEntryActivity.class).setup().get();
        assertEquals("io.dcloud.PandoraEntry", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void clickPositive(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The label is checked before clicking, so a different dialog fails the test instead of
        // being clicked.
        assertEquals(label, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the queued click, waits for the restore thread it starts, then runs the result it posted. */
    private void awaitRestore() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Threads are matched by name, so renaming the restore thread breaks this wait; each join
        // is capped at 60 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("resource-baseline".equals(thread.getName())) thread.join(60000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recoveryDialogRestoresTheBundledWwwThenOpensTheRuntime() throws Exception {
        // A stored recoveryError makes the launcher show the restore dialog. The broken {}
        // manifest must be replaced by the bundled one and the error cleared before PandoraEntry
        // opens.
        preferences.edit().putString("root", root.getCanonicalPath()).putString("recoveryError", "x").commit();
        write(new File(root, "www/manifest.json"), "{}");
        UpdateEntryActivity activity = Robolectric.buildActivity(UpdateEntryActivity.class).setup().get();
        clickPositive("恢复内置版本");
        awaitRestore();
        assertEquals(bundledManifest(app), read(new File(root, "www/manifest.json")));
        assertFalse(preferences.contains("recoveryError"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", opened.getComponent().getClassName());
    }

    @Test
    public void failedRestoreOffersRetry() throws Exception {
        // No root is stored in this test and the restore is expected to fail. The dialog then
        // returns with a retry button and no activity is started.
        preferences.edit().putString("recoveryError", "x").commit();
        UpdateEntryActivity activity = Robolectric.buildActivity(UpdateEntryActivity.class).setup().get();
        clickPositive("恢复内置版本");
        awaitRestore();
        assertEquals("重试", ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
