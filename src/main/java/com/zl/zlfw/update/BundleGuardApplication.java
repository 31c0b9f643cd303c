/*
 * Hooks resource recovery into application start: in the app's main process it calls
 * BundleBridge.recoverBeforeRuntime before the DCloud base class attaches, so www is repaired
 * before the runtime reads it.
 */
package com.zl.zlfw.update;

import android.app.ActivityManager;
import android.content.Context;

import io.dcloud.application.DCloudApplication;

/** Runs resource recovery in the main process before the DCloud application is attached. */
public class BundleGuardApplication extends DCloudApplication {
    @Override
    protected void attachBaseContext(Context base) {
        if (isMainProcess(base)) {
            try {
                BundleBridge.recoverBeforeRuntime(base);
            } catch (Exception error) {
                // A failed recovery does not stop start-up; the message is stored as
                // recoveryError, which info reports and which healthy and the restore methods
                // remove.
                base.getSharedPreferences("app_resource_guard", Context.MODE_PRIVATE)
                        .edit().putString("recoveryError", "资源恢复未完成，请重新启动App或安装最新APK").commit();
            }
        }
        super.attachBaseContext(base);
    }

    /**
     * The main process is the entry for this pid whose name equals the package name; if the
     * process list is unavailable or lacks this pid, recovery is skipped.
     */
    private boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return context.getPackageName().equals(process.processName);
            }
        }
        return false;
    }
}
