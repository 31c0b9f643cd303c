/*
 * Turns stored recovery state into one of four actions, checked in order: EMBEDDED on a native
 * version change, NONE without a pending release, TRY for an installed release's first boot,
 * otherwise SNAPSHOT.
 */
package com.zl.zlfw.update;

/** Pure recovery decision kept independent from DCloud and Android objects. */
public final class RecoveryPolicy {
    private RecoveryPolicy() {
    }

    public static String action(
            boolean hasPendingRelease,
            boolean installed,
            int bootAttempts,
            int storedNativeVersionCode,
            int currentNativeVersionCode) {
        if (storedNativeVersionCode != currentNativeVersionCode) {
            return "EMBEDDED";
        }
        if (!hasPendingRelease) {
            return "NONE";
        }
        if (installed && bootAttempts < 1) {
            return "TRY";
        }
        return "SNAPSHOT";
    }
}
