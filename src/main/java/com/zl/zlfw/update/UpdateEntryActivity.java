/*
 * Decides at startup whether to open the main app or offer a recovery. A non-empty "recoveryError"
 * string in the private "app_resource_guard" preferences leads to the recovery dialog; otherwise
 * the main entry class is started. Recovery runs BundleBridge.restoreEmbedded on a worker thread,
 * then posts back to the main looper. There it dismisses the progress dialog and either launches
 * the app or offers retry and close.
 */
package com.zl.zlfw.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * 启动入口:<br>
 * - 无恢复标记时直接拉起主程序;<br>
 * - 有恢复标记(上次资源更新起不来)时提示恢复App内置版本。
 */
public class UpdateEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 上次资源更新导致起不来 -> 提示恢复内置版本
        String recoveryError = getSharedPreferences("app_resource_guard", MODE_PRIVATE)
                .getString("recoveryError", "");
        // The default is an empty string, so a missing key behaves like no error and goes straight
        // to launchApp.
        if (!recoveryError.isEmpty()) {
            showRecovery();
        } else {
            launchApp();
        }
    }

    private void launchApp() {
        try {
            // Loading the class by name means a missing class ends in the catch below and shows a
            // dialog instead of an uncaught failure.
            Class<?> main = Class.forName("io.dcloud.PandoraEntry");
            startActivity(new Intent(this, main));
            // Finishing removes this entry screen, so Back from the main app does not return here.
            finish();
        } catch (ClassNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setMessage("App运行库缺失，请安装最新APK")
                    .setPositiveButton("关闭", (d, w) -> finish()).show();
        }
    }

    private void showRecovery() {
        new AlertDialog.Builder(this)
                .setTitle("正在为您恢复可用版本")
                .setMessage("上次资源更新未能正常启动，可恢复App内置版本。"
                        + "您的账号和已保存文件会保留，恢复过程无需联网。")
                .setCancelable(false)
                .setPositiveButton("恢复内置版本", (d, w) -> recover())
                .setNegativeButton("关闭App", (d, w) -> finish()).show();
    }

    /** 在后台线程恢复随包内置版本,成功后重新拉起主程序,失败则提示重试。 */
    private void recover() {
        AlertDialog loading = new AlertDialog.Builder(this).setMessage("正在恢复，请稍候…")
                .setCancelable(false).create();
        loading.show();
        new Thread(() -> {
            boolean ok;
            // Any Exception from the restore counts as failure; only a normal return sets ok to
            // true.
            try { BundleBridge.restoreEmbedded(getApplicationContext()); ok = true; }
            catch (Exception e) { ok = false; }
            final boolean success = ok;
            // Dialogs must be touched on the UI thread, so the result is handed to a Handler bound
            // to the main looper.
            new Handler(getMainLooper()).post(() -> {
                loading.dismiss();
                // Retry calls recover again, which shows a fresh progress dialog and starts a new
                // worker thread.
                if (success) launchApp();
                else new AlertDialog.Builder(this).setMessage("恢复未完成，请确认存储空间充足后重试，或安装最新APK。")
                        .setPositiveButton("重试", (d, w) -> recover())
                        .setNegativeButton("关闭", (d, w) -> finish()).show();
            });
        }, "resource-baseline").start();
    }
}
