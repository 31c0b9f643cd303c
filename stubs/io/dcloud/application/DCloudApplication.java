package io.dcloud.application;

import android.app.Application;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

/**
 * Stand-in for the DCloud uni-app runtime's application (a host program that no registry serves).
 * It only sets the runtime's apps path to a folder named apps in the app's sandbox.
 */
public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BaseInfo.sBaseFsAppsPath = new File(getApplicationInfo().dataDir, "apps").getAbsolutePath();
    }
}
