/*
 * Keeps the app's web resource directory recoverable across resource releases, with all
 * bookkeeping in one private preferences file. startPrepare verifies a downloaded package on a
 * background thread, saves the current www directory (or the bundled asset copy) as a fallback
 * snapshot and records a pending release. installed then marks that release installed, and healthy
 * promotes it to the applied release. At each start recoverBeforeRuntime asks RecoveryPolicy what
 * to do: count one boot attempt, roll www back to the snapshot, or rebuild it from bundled assets
 * after a native version change. Rolled-back releases are blocked, and each outcome is queued as
 * an event until it is acknowledged.
 */
package com.zl.zlfw.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.zl.zlfw.BuildConfig;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BundleBridge {
    private static final String APP_ID = "__UNI__276D125";
    /**
     * Progress of the single background job, read by workStatus from any thread without the class
     * lock, hence volatile; it moves from IDLE to RUNNING and then to DONE or ERROR, and is never
     * set back to IDLE.
     */
    private static volatile String workState = "IDLE";
    private static volatile String workError = "";

    private BundleBridge() {
    }

    /**
     * Every method here reads and writes this one file, and BundleGuardApplication writes
     * recoveryError into it under the same name.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_resource_guard", Context.MODE_PRIVATE);
    }

    /**
     * Fallback copy of www that restore copies back; it outlives replaceDirectory because that
     * method copies from its source rather than moving it.
     */
    private static File backup(Context context) {
        return new File(context.getFilesDir(), "app-resource-guard/confirmed-www");
    }

    /**
     * Returns a JSON status snapshot; the stored JSON strings are parsed, so a corrupt stored
     * value throws JSONException instead of being passed through.
     */
    public static synchronized String info(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        String installationId = preferences.getString("installationId", "");
        // The installation id is created on the first call and must be committed before it is
        // reported, so later calls return the same id.
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            if (!preferences.edit().putString("installationId", installationId).commit()) {
                throw new IOException("安装标识保存失败");
            }
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject value = new JSONObject();
        value.put("platform", "ANDROID");
        value.put("appId", APP_ID);
        value.put("packageName", context.getPackageName());
        value.put("nativeVersionCode", packageInfo.versionCode);
        value.put("nativeVersionName", packageInfo.versionName);
        value.put("runtimeVersion", BuildConfig.RELEASE_RUNTIME);
        value.put("bridgeVersion", BuildConfig.RESOURCE_BRIDGE_VERSION);
        value.put("channel", BuildConfig.RELEASE_CHANNEL);
        value.put("builtinResourceCode", BuildConfig.BUILTIN_RESOURCE_CODE);
        value.put("installationId", installationId);
        value.put("appliedReleaseId", preferences.getLong("appliedReleaseId", 0));
        value.put("blockedReleaseIds", new JSONArray(preferences.getString("blockedReleaseIds", "[]")));
        value.put("pending", new JSONObject(preferences.getString("pending", "{}")));
        value.put("events", new JSONArray(preferences.getString("events", "[]")));
        value.put("recoveryError", preferences.getString("recoveryError", ""));
        return value.toString();
    }

    /**
     * Starts the preparation on a new thread and returns at once; callers poll workStatus. Only
     * one job may run, and only while no release is pending, so another prepare is refused until
     * healthy, restore or restoreEmbedded clears the pending one.
     */
    public static synchronized void startPrepare(Context context, String sandboxPath, String announcedRoot,
            String releaseJson) throws Exception {
        if ("RUNNING".equals(workState)) {
            throw new IOException("资源任务正在执行");
        }
        // A plain string comparison works because every path that clears pending writes exactly
        // the literal {}.
        if (!preferences(context).getString("pending", "{}").equals("{}")) {
            throw new IOException("已有待启动资源，请先重启App");
        }
        JSONObject release = new JSONObject(releaseJson);
        // optLong and optInt give 0 for absent or non-numeric fields, so a release without ids
        // fails here, before any thread is started.
        if (release.optLong("releaseId") < 1 || release.optInt("versionCode") < 1) {
            throw new IOException("发布信息无效");
        }
        // Set while holding the class lock, so two concurrent calls cannot both pass the RUNNING
        // check above.
        workState = "RUNNING";
        workError = "";
        new Thread(() -> {
            try {
                File source = localFile(context, sandboxPath);
                // The package is only checked here, against the release's sizeBytes and sha256; it
                // is not unpacked.
                BundleFiles.verify(source, release.getLong("sizeBytes"), release.getString("sha256"));
                File root = resolveRoot(context, announcedRoot);
                File backupDirectory = backup(context);
                // Built beside the backup directory, so the final renameTo stays within one
                // directory.
                File snapshot = new File(backupDirectory.getParentFile(), "staged-www");
                BundleFiles.deleteTree(snapshot);
                File currentWww = new File(root, "www");
                // When the runtime has no extracted www yet, the bundled assets are the content in
                // use, so they become the fallback.
                if (currentWww.isDirectory()) {
                    BundleFiles.copyDirectory(currentWww, snapshot);
                } else {
                    copyAssets(context, "apps/" + APP_ID + "/www", snapshot);
                }
                // A snapshot without manifest.json could not be restored later, because restore
                // and restoreRuntimeMetadata both read that file.
                if (!new File(snapshot, "manifest.json").isFile()) {
                    throw new IOException("兜底资源不完整");
                }
                if (!backupDirectory.getParentFile().isDirectory()
                        && !backupDirectory.getParentFile().mkdirs()) {
                    throw new IOException("备份目录创建失败");
                }
                // renameTo does not replace an existing directory, so the previous backup is
                // deleted just before the snapshot takes its place.
                BundleFiles.deleteTree(backupDirectory);
                if (!snapshot.renameTo(backupDirectory)) {
                    throw new IOException("备份保存失败");
                }
                // With installed false and attempts 0, a restart before installed is called makes
                // RecoveryPolicy return SNAPSHOT, which rolls www back.
                release.put("installed", false);
                release.put("attempts", 0);
                release.put("nativeVersionCode",
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                // root and pending are committed in one edit, so a pending release is never stored
                // without its root.
                if (!preferences(context).edit().putString("root", root.getCanonicalPath())
                        .putString("pending", release.toString()).commit()) {
                    throw new IOException("安装事务保存失败");
                }
                workState = "DONE";
            } catch (Exception error) {
                // Any failure ends the job as ERROR with a message; files already written stay,
                // but pending is only set by the final commit.
                workError = error.getMessage() == null ? "资源准备失败" : error.getMessage();
                workState = "ERROR";
            }
        }, "resource-prepare").start();
    }

    /**
     * Reads the two volatile fields without the lock, so state and message may come from slightly
     * different moments.
     */
    public static String workStatus() throws JSONException {
        return new JSONObject().put("state", workState).put("message", workError).toString();
    }

    /**
     * Marks the pending release as installed, so the next start counts one boot attempt instead of
     * rolling back; attempts is left as prepared.
     */
    public static synchronized void installed(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        if (!pending.has("releaseId")) {
            throw new IOException("没有资源安装事务");
        }
        pending.put("installed", true);
        if (!preferences.edit().putString("pending", pending.toString()).commit()) {
            throw new IOException("资源安装状态保存失败");
        }
    }

    /**
     * Rolls back to the fallback snapshot on a background thread, sharing the job state with
     * startPrepare; on failure the message is fixed and does not carry the cause.
     */
    public static synchronized void startRestore(Context context) throws IOException {
        if ("RUNNING".equals(workState)) {
            throw new IOException("资源任务正在执行");
        }
        workState = "RUNNING";
        workError = "";
        new Thread(() -> {
            try {
                restore(context);
                workState = "DONE";
            } catch (Exception error) {
                workError = "恢复失败，请重新启动App";
                workState = "ERROR";
            }
        }, "resource-restore").start();
    }

    /**
     * Only an installed pending release with the given versionCode is promoted to
     * appliedReleaseId; any other call returns without change, for example versionCode 7 while
     * pending holds 8.
     */
    public static synchronized void healthy(Context context, int versionCode) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        if (!pending.optBoolean("installed") || pending.optInt("versionCode") != versionCode) {
            return;
        }
        // appendEvent commits on its own, separately from the commit below.
        appendEvent(context, pending, "HEALTHY");
        if (!preferences.edit()
                .putLong("appliedReleaseId", pending.getLong("releaseId"))
                .putString("pending", "{}")
                .remove("recoveryError")
                .commit()) {
            throw new IOException("健康状态保存失败");
        }
    }

    /**
     * Removes every event whose eventId matches; an unknown id leaves the list as it was, and an
     * event without eventId makes getString throw.
     */
    public static synchronized void acknowledgeEvent(Context context, String eventId) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONArray events = new JSONArray(preferences.getString("events", "[]"));
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (!eventId.equals(event.getString("eventId"))) {
                remaining.put(event);
            }
        }
        preferences.edit().putString("events", remaining.toString()).commit();
    }


    /**
     * Called by BundleGuardApplication before the runtime attaches. Trace: after installed,
     * attempts 0 gives TRY and attempts becomes 1; if healthy is not called before the next start,
     * attempts 1 gives SNAPSHOT and www is rolled back. A pending release never marked installed
     * also gives SNAPSHOT.
     */
    static synchronized void recoverBeforeRuntime(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        int nativeVersionCode = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
        // Defaulting to the current code means a first start with nothing stored is not taken as a
        // native version change.
        int storedNativeVersionCode = preferences.getInt("lastNativeCode", nativeVersionCode);
        String action = RecoveryPolicy.action(pending.has("releaseId"),
                pending.optBoolean("installed"), pending.optInt("attempts"),
                storedNativeVersionCode, nativeVersionCode);
        // root is only saved by startPrepare, so an app that never prepared a release skips the
        // rebuild and just records the new native code below.
        if ("EMBEDDED".equals(action) && !preferences.getString("root", "").isEmpty()) {
            restoreEmbedded(context);
            // The applied id and block list are reset together with the stored native code once
            // the rebuild has finished.
            preferences.edit().putLong("appliedReleaseId", 0)
                    .putString("blockedReleaseIds", "[]")
                    .putInt("lastNativeCode", nativeVersionCode).commit();
            return;
        }
        preferences.edit().putInt("lastNativeCode", nativeVersionCode).commit();
        if ("NONE".equals(action) || "EMBEDDED".equals(action)) {
            return;
        }
        int attempts = pending.optInt("attempts") + 1;
        if ("SNAPSHOT".equals(action)) {
            restore(context);
            return;
        }
        // TRY path: the incremented count is saved, so the next start without healthy sees
        // attempts 1 and rolls back.
        pending.put("attempts", attempts);
        preferences.edit().putString("pending", pending.toString())
                .commit();
    }


    /**
     * Replaces root/www with a fresh copy of the bundled assets, staged in embedded-www, then
     * blocks any pending release and clears the transaction; it is public, so it can also be
     * called outside start-up recovery.
     */
    public static synchronized void restoreEmbedded(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        File root = validateRoot(context, new File(preferences.getString("root", "")));
        File snapshot = new File(context.getFilesDir(), "app-resource-guard/embedded-www");
        BundleFiles.deleteTree(snapshot);
        copyAssets(context, "apps/" + APP_ID + "/www", snapshot);
        if (!new File(snapshot, "manifest.json").isFile()) {
            throw new IOException("内置资源缺失");
        }
        BundleFiles.replaceDirectory(snapshot, new File(root, "www"));
        restoreRuntimeMetadata(context, new File(root, "www"));
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        if (pending.has("releaseId")) {
            JSONArray blocked = new JSONArray(preferences.getString("blockedReleaseIds", "[]"));
            blocked.put(pending.getLong("releaseId"));
            preferences.edit().putString("blockedReleaseIds", blocked.toString()).commit();
            appendEvent(context, pending, "ROLLED_BACK");
        }
        if (!preferences.edit().putString("pending", "{}").putLong("appliedReleaseId", 0)
                .remove("recoveryError").commit()) {
            throw new IOException("基线恢复状态保存失败");
        }
        BundleFiles.deleteTree(snapshot);
    }

    /**
     * Copies the confirmed-www snapshot back over root/www and blocks the pending release; with no
     * pending release it does nothing, so repeated calls change nothing.
     */
    private static synchronized void restore(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONObject pending = new JSONObject(preferences.getString("pending", "{}"));
        if (!pending.has("releaseId")) {
            return;
        }
        File root = validateRoot(context, new File(preferences.getString("root", "")));
        if (!new File(backup(context), "manifest.json").isFile()) {
            throw new IOException("兜底快照缺失");
        }
        BundleFiles.replaceDirectory(backup(context), new File(root, "www"));
        restoreRuntimeMetadata(context, new File(root, "www"));
        JSONArray blocked = new JSONArray(preferences.getString("blockedReleaseIds", "[]"));
        blocked.put(pending.getLong("releaseId"));
        JSONArray retained = new JSONArray();
        // Keeps only the 50 newest ids: with 51 entries the loop starts at index 1.
        for (int index = Math.max(0, blocked.length() - 50); index < blocked.length(); index++) {
            retained.put(blocked.getLong(index));
        }
        appendEvent(context, pending, "ROLLED_BACK");
        if (!preferences.edit().putString("pending", "{}")
                .putString("blockedReleaseIds", retained.toString()).remove("recoveryError").commit()) {
            throw new IOException("恢复状态保存失败");
        }
    }

    private static void appendEvent(Context context, JSONObject pending, String result) throws Exception {
        SharedPreferences preferences = preferences(context);
        JSONArray oldEvents = new JSONArray(preferences.getString("events", "[]"));
        JSONArray events = new JSONArray();
        // Keeps the 19 newest stored events and then adds the new one, so at most 20 remain: with
        // 25 stored, copying starts at index 6.
        for (int index = Math.max(0, oldEvents.length() - 19); index < oldEvents.length(); index++) {
            events.put(oldEvents.getJSONObject(index));
        }
        JSONObject event = new JSONObject();
        event.put("eventId", UUID.randomUUID().toString());
        event.put("releaseId", pending.getLong("releaseId"));
        // token is empty when the release record had no reportToken.
        event.put("token", pending.optString("reportToken"));
        event.put("result", result);
        events.put(event);
        preferences.edit().putString("events", events.toString()).commit();
    }

    /**
     * Reads root/www/manifest.json and stores its version.name in the runtime's preferences bundle
     * under keys prefixed with APP_ID, marking the app as not deleted.
     */
    private static void restoreRuntimeMetadata(Context context, File www) throws Exception {
        File manifest = new File(www, "manifest.json");
        // 1024 * 1024 = 1048576 bytes; a larger manifest is rejected before it is read into
        // memory.
        if (manifest.length() > 1024 * 1024) {
            throw new IOException("资源清单过大");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(manifest)) {
            byte[] buffer = new byte[8192];
            for (int size; (size = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, size);
            }
        }
        JSONObject document = new JSONObject(output.toString("UTF-8"));
        String version = document.getJSONObject("version").getString("name");
        if (!SP.getOrCreateBundle(context, BaseInfo.PDR)
                .edit()
                .putString(APP_ID + "_appver", version)
                .putString(APP_ID + "_deleted", "false")
                .commit()) {
            throw new IOException("运行时版本元数据恢复失败");
        }
    }

    private static File localFile(Context context, String value) throws Exception {
        String path = value.startsWith("file://") ? value.substring("file://".length()) : value;
        File file = new File(path).getCanonicalFile();
        if (!insideSandbox(context, file)) {
            throw new IOException("资源包不在应用沙箱内");
        }
        return file;
    }

    /**
     * If the announced www is a real directory named www, its parent is the root; asset URLs and
     * anything else fall back to the runtime's apps path plus APP_ID.
     */
    private static File resolveRoot(Context context, String www) throws Exception {
        if (www != null && !www.contains("android_asset")) {
            String path = www.startsWith("file://") ? www.substring("file://".length()) : www;
            File file = new File(path).getCanonicalFile();
            if (file.isDirectory() && "www".equals(file.getName())) {
                return validateRoot(context, file.getParentFile());
            }
        }
        // Read by reflection: a runtime without this static field makes getField throw, which ends
        // the caller's job as an error.
        Object value = Class.forName("io.dcloud.common.util.BaseInfo").getField("sBaseFsAppsPath").get(null);
        if (value instanceof String && !((String) value).isEmpty()) {
            return validateRoot(context, new File((String) value, APP_ID));
        }
        throw new IOException("运行时未提供可恢复的资源目录，请升级App");
    }

    /**
     * A root must be a directory named APP_ID inside a directory named apps, inside the sandbox;
     * it is created if absent and returned in canonical form.
     */
    private static File validateRoot(Context context, File root) throws Exception {
        File canonical = root.getCanonicalFile();
        if (!APP_ID.equals(canonical.getName()) || canonical.getParentFile() == null
                || !"apps".equals(canonical.getParentFile().getName())
                || !insideSandbox(context, canonical)) {
            throw new IOException("运行时资源目录无效");
        }
        if (!canonical.isDirectory() && !canonical.mkdirs()) {
            throw new IOException("运行时资源目录无法创建");
        }
        return canonical;
    }

    /**
     * The path must lie strictly below the app data directory or the parent of
     * getExternalFilesDir; the added separator stops a sibling such as /data/data/pkg2 from
     * matching /data/data/pkg, and the directory itself is not accepted.
     */
    private static boolean insideSandbox(Context context, File file) throws IOException {
        String actual = file.getCanonicalPath();
        String internal = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        File external = context.getExternalFilesDir(null);
        return actual.startsWith(internal + File.separator)
                || external != null && actual.startsWith(external.getParentFile().getCanonicalPath() + File.separator);
    }

    /**
     * An asset entry that lists children is treated as a folder and copied recursively; any other
     * entry is opened as a file and synced to disk after copying.
     */
    private static void copyAssets(Context context, String source, File target) throws IOException {
        String[] names = context.getAssets().list(source);
        if (names == null) {
            throw new IOException("内置资源无法读取");
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("内置备份目录无法创建");
        }
        for (String name : names) {
            String child = source + "/" + name;
            String[] nestedNames = context.getAssets().list(child);
            if (nestedNames != null && nestedNames.length > 0) {
                copyAssets(context, child, new File(target, name));
                continue;
            }
            try (InputStream input = context.getAssets().open(child);
                    FileOutputStream output = new FileOutputStream(new File(target, name))) {
                byte[] buffer = new byte[65536];
                for (int size; (size = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, size);
                }
                output.getFD().sync();
            }
        }
    }
}
