package io.dcloud.common.util;

/** Stand-in for the DCloud runtime's base settings: its preferences name and its apps path. */
public final class BaseInfo {
    public static final String PDR = "pdr";
    /** Set by the stand-in DCloudApplication when it starts. */
    public static String sBaseFsAppsPath;

    private BaseInfo() {
    }
}
