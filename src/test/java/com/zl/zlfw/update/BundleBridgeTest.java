/*
 * Exercises BundleBridge's release lifecycle as the front end drives it. startPrepare checks a
 * package against its release record and backs up the bundled www; installed marks the pending
 * release; healthy confirms it; startRestore or restoreEmbedded undo it. startPrepare and
 * startRestore work in the background and are watched by polling workStatus until it leaves
 * RUNNING. State lives in the app_resource_guard preferences and the confirmed-www backup, so most
 * tests start from prepared(), which leaves release 7 pending. It also covers RecoveryPolicy's
 * decisions and BundleFiles' refusal to copy a symbolic link.
 */
package com.zl.zlfw.update;

import static com.zl.zlfw.update.AppStartTest.bundledManifest;
import static com.zl.zlfw.update.AppStartTest.read;
import static com.zl.zlfw.update.AppStartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 to 9, the front end's calls as a release arrives, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BundleBridgeTest {
    private static final String BUNDLED_ROOT = "file:///android_asset/apps/__UNI__276D125/www";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("app_resource_guard", Context.MODE_PRIVATE);
    /**
     * The DCloudApplication stub sets the apps path to the apps folder in the data directory, so
     * this is the same folder AppStartTest uses.
     */
    private final File root = new File(BaseInfo.sBaseFsAppsPath, "__UNI__276D125");
    private final File backupManifest = new File(app.getFilesDir(), "app-resource-guard/confirmed-www/manifest.json");

    /** A package file in the sandbox and a release that names its real size and sha256. */
    private JSONObject release(File file, long releaseId) throws Exception {
        // Content like "package 7" differs per release, and size and sha256 come from the bytes
        // just written, so the record matches the file until the file changes.
        byte[] content = ("package " + releaseId).getBytes("UTF-8");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) {
            // value & 0xff turns a signed byte into 0..255 so %02x prints two lowercase digits: -1
            // gives ff, 10 gives 0a.
            sha.append(String.format("%02x", value & 0xff));
        }
        return new JSONObject().put("releaseId", releaseId).put("versionCode", 3)
                .put("sizeBytes", content.length).put("sha256", sha.toString());
    }

    /** startPrepare, then workStatus polled as the front end does until the work ends. */
    private JSONObject prepare(File file, JSONObject release) throws Exception {
        BundleBridge.startPrepare(app, file.getAbsolutePath(), BUNDLED_ROOT, release.toString());
        return awaitWork();
    }

    private static JSONObject awaitWork() throws Exception {
        JSONObject status = new JSONObject(BundleBridge.workStatus());
        // At most 6000 polls 10 ms apart, about a minute; a state still RUNNING after that is
        // returned and fails the caller's assertion rather than hanging.
        for (int i = 0; i < 6000 && "RUNNING".equals(status.getString("state")); i++) {
            Thread.sleep(10);
            status = new JSONObject(BundleBridge.workStatus());
        }
        return status;
    }

    private JSONObject prepared() throws Exception {
        File file = new File(app.getFilesDir(), "package.wgt");
        // Release 7 carries versionCode 3, which healthy() must later be given to confirm it.
        assertEquals("DONE", prepare(file, release(file, 7)).getString("state"));
        return pending();
    }

    private JSONObject pending() throws Exception {
        return new JSONObject(preferences.getString("pending", "{}"));
    }

    private JSONArray events() throws Exception {
        return new JSONArray(preferences.getString("events", "[]"));
    }

    @Test
    public void infoKeepsTheInstallationId() throws Exception {
        JSONObject first = new JSONObject(BundleBridge.info(app));
        prepared();
        JSONObject second = new JSONObject(BundleBridge.info(app));
        // The installation id must survive a prepare, and info must report the pending release
        // once there is one.
        assertEquals(first.getString("installationId"), second.getString("installationId"));
        assertEquals("com.zl.zlfw", first.getString("packageName"));
        assertEquals(100, first.getInt("nativeVersionCode"));
        assertEquals("__UNI__276D125", first.getString("appId"));
        assertEquals(7, second.getJSONObject("pending").getLong("releaseId"));
    }

    @Test
    public void prepareBacksUpTheBundledWwwAndRecordsThePendingRelease() throws Exception {
        JSONObject pending = prepared();
        assertEquals(bundledManifest(app), read(backupManifest));
        assertFalse(pending.getBoolean("installed"));
        assertEquals(0, pending.getInt("attempts"));
        assertEquals(root.getCanonicalPath(), preferences.getString("root", ""));
        File file = new File(app.getFilesDir(), "second.wgt");
        try {
            // A second prepare while release 7 is pending is refused synchronously with an
            // IOException, not through workStatus.
            BundleBridge.startPrepare(app, file.getAbsolutePath(), BUNDLED_ROOT, release(file, 8).toString());
            fail();
        } catch (IOException refused) {
            assertEquals("已有待启动资源，请先重启App", refused.getMessage());
        }
    }

    @Test
    public void installedMarksThePendingRelease() throws Exception {
        prepared();
        BundleBridge.installed(app);
        assertTrue(pending().getBoolean("installed"));
    }

    @Test
    public void healthyConfirmsOnlyTheReleasesVersionCode() throws Exception {
        prepared();
        BundleBridge.installed(app);
        // Code 2 does not match release 7's versionCode 3 and leaves it pending. Code 3 applies
        // it, logs HEALTHY and clears pending to {}.
        BundleBridge.healthy(app, 2);
        assertTrue(pending().has("releaseId"));
        BundleBridge.healthy(app, 3);
        assertEquals(7, preferences.getLong("appliedReleaseId", 0));
        assertEquals("HEALTHY", events().getJSONObject(0).getString("result"));
        assertEquals("{}", preferences.getString("pending", ""));
    }

    @Test
    public void restorePutsTheBackupBack() throws Exception {
        prepared();
        write(new File(root, "www/manifest.json"), "{\"version\":{\"name\":\"3.0.0\"}}");
        // While another call such as healthy() holds the class lock, the restore waits for it.
        synchronized (BundleBridge.class) {
            // startRestore returns while the lock is held, so the waiting happens in its
            // background work. The 300 ms sleep gives that work time to act if it did not wait.
            BundleBridge.startRestore(app);
            Thread.sleep(300);
            assertTrue(pending().has("releaseId"));
        }
        assertEquals("DONE", awaitWork().getString("state"));
        assertEquals(read(backupManifest), read(new File(root, "www/manifest.json")));
        assertEquals("[7]", preferences.getString("blockedReleaseIds", ""));
        assertEquals("ROLLED_BACK", events().getJSONObject(0).getString("result"));
    }

    @Test
    public void restoreEmbeddedPutsTheBundledWwwBack() throws Exception {
        prepared();
        write(new File(root, "www/manifest.json"), "{\"version\":{\"name\":\"3.0.0\"}}");
        BundleBridge.restoreEmbedded(app);
        assertEquals(bundledManifest(app), read(new File(root, "www/manifest.json")));
        // restoreEmbedded also writes the bundled version name into the PDR preferences under the
        // key __UNI__276D125_appver.
        String version = new JSONObject(bundledManifest(app)).getJSONObject("version").getString("name");
        assertEquals(version, app.getSharedPreferences(BaseInfo.PDR, Context.MODE_PRIVATE)
                .getString("__UNI__276D125_appver", ""));
    }

    @Test
    public void acknowledgeEventDropsOnlyThatEvent() throws Exception {
        prepared();
        BundleBridge.installed(app);
        BundleBridge.healthy(app, 3);
        // A second event is added by hand to show that only the matching eventId is removed and
        // the other stays.
        JSONArray events = events().put(new JSONObject().put("eventId", "other").put("result", "HEALTHY"));
        preferences.edit().putString("events", events.toString()).commit();
        BundleBridge.acknowledgeEvent(app, events.getJSONObject(0).getString("eventId"));
        assertEquals(1, events().length());
        assertEquals("other", events().getJSONObject(0).getString("eventId"));
    }

    private String refusal(File file, JSONObject release) throws Exception {
        JSONObject status = prepare(file, release);
        assertEquals("ERROR", status.getString("state"));
        return status.getString("message");
    }

    @Test
    public void prepareRefusesABadPackage() throws Exception {
        File file = new File(app.getFilesDir(), "package.wgt");
        File outside = File.createTempFile("package", ".wgt");
        // The checks come in turn. First a file outside the app's files, then an uppercase sha256,
        // expected with the same message as a wrong size, then a wrong size. Last, changed bytes
        // of the same length: "package 9" and "package 7" are both 9 bytes, so only the SHA-256
        // check catches it.
        assertEquals("资源包不在应用沙箱内", refusal(outside, release(outside, 7)));
        JSONObject release = release(file, 7);
        assertEquals("资源包长度无效", refusal(file, new JSONObject(release.toString())
                .put("sha256", release.getString("sha256").toUpperCase())));
        assertEquals("资源包长度无效", refusal(file, new JSONObject(release.toString()).put("sizeBytes", 99)));
        Files.write(file.toPath(), "package 9".getBytes("UTF-8"));
        assertEquals("资源包SHA-256校验失败", refusal(file, release));
        // A record without releaseId is refused at once by startPrepare itself. After all these
        // refusals pending must still be unset.
        release.remove("releaseId");
        try {
            BundleBridge.startPrepare(app, file.getAbsolutePath(), BUNDLED_ROOT, release.toString());
            fail();
        } catch (IOException refused) {
            assertEquals("发布信息无效", refused.getMessage());
        }
        assertEquals("{}", preferences.getString("pending", "{}"));
    }

    @Test
    public void recoveryPolicyDecidesEachOutcome() {
        // Last native code 99 below current 100 gives EMBEDDED. Both flags false gives NONE. With
        // equal codes, attempts 0 gives TRY and attempts 1 gives SNAPSHOT.
        assertEquals("EMBEDDED", RecoveryPolicy.action(true, true, 0, 99, 100));
        assertEquals("NONE", RecoveryPolicy.action(false, false, 0, 100, 100));
        assertEquals("TRY", RecoveryPolicy.action(true, true, 0, 100, 100));
        assertEquals("SNAPSHOT", RecoveryPolicy.action(true, true, 1, 100, 100));
    }

    @Test
    public void replaceRefusesALinkAndKeepsTheOldDirectory() throws Exception {
        File source = new File(app.getFilesDir(), "source");
        File target = new File(app.getFilesDir(), "target");
        write(new File(source, "manifest.json"), "new");
        write(new File(target, "manifest.json"), "old");
        // The link inside source points at target itself. replaceDirectory must refuse it and
        // leave target's old manifest in place.
        Files.createSymbolicLink(new File(source, "link").toPath(), target.toPath());
        try {
            BundleFiles.replaceDirectory(source, target);
            fail();
        } catch (IOException refused) {
            assertEquals("不支持符号链接", refused.getMessage());
        }
        assertEquals("old", read(new File(target, "manifest.json")));
    }

    @Test
    public void rollbackKeepsTheNewest50BlockedIdsAnd20Events() throws Exception {
        prepared();
        JSONArray blocked = new JSONArray();
        JSONArray events = new JSONArray();
        // Seeds ids 1001 to 1050 and events e1 to e50 so the rollback overflows both lists.
        for (int i = 1; i <= 50; i++) {
            blocked.put(1000 + i);
            events.put(new JSONObject().put("eventId", "e" + i).put("result", "HEALTHY"));
        }
        preferences.edit().putString("blockedReleaseIds", blocked.toString())
                .putString("events", events.toString()).commit();
        BundleBridge.startRestore(app);
        assertEquals("DONE", awaitWork().getString("state"));
        blocked = new JSONArray(preferences.getString("blockedReleaseIds", "[]"));
        assertEquals(50, blocked.length());
        // Adding 7 to 50 ids drops the oldest, 1001, so 1002 leads and 7 sits at index 49. The 51
        // events are cut to the newest 20: e32 to e50, then ROLLED_BACK at index 19.
        assertEquals(1002, blocked.getLong(0));
        assertEquals(7, blocked.getLong(49));
        assertEquals(20, events().length());
        assertEquals("e32", events().getJSONObject(0).getString("eventId"));
        assertEquals("ROLLED_BACK", events().getJSONObject(19).getString("result"));
    }
}
