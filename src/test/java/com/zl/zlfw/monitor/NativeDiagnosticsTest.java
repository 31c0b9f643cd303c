/*
 * Checks NativeDiagnostics.recentExits against exit records planted in Robolectric's shadow
 * ActivityManager. Of the four exits added, only the two from the process named exactly
 * com.zl.zlfw with a timestamp after the cutoff are expected back. So the :push record and the one
 * a millisecond before the cutoff must both be dropped. The test also pins that output repeats for
 * the same arguments and is an empty array for an instance key differing only in case, or for a
 * cutoff of "0".
 */
package com.zl.zlfw.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Job 10: this app's recent exits as JSON. */
@RunWith(RobolectricTestRunner.class)
public class NativeDiagnosticsTest {
    private static final String INSTANCE = "0123456789abcdef0123456789abcdef";

    @Test
    public void recentExitsReportsThisAppsExitsSinceTheGivenTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A cutoff one minute back puts since + 1 to since + 3 after it and since - 1 before it.
        long since = System.currentTimeMillis() - 60_000;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Object[][] exits = {
            {"com.zl.zlfw", ApplicationExitInfo.REASON_ANR, since + 1},
            {"com.zl.zlfw", ApplicationExitInfo.REASON_CRASH, since + 2},
            {"com.zl.zlfw:push", ApplicationExitInfo.REASON_CRASH, since + 3},
            {"com.zl.zlfw", ApplicationExitInfo.REASON_CRASH_NATIVE, since - 1},
        };
        for (Object[] exit : exits) {
            shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName((String) exit[0]).setReason((Integer) exit[1])
                    .setTimestamp((Long) exit[2]).setPid(42).build());
        }
        String json = NativeDiagnostics.recentExits(app, Long.toString(since), INSTANCE);
        JSONArray reported = new JSONArray(json);
        assertEquals(2, reported.length());
        String reasons = reported.getJSONObject(0).getString("reason") + "," + reported.getJSONObject(1).getString("reason");
        // The order of the two entries is not fixed, so both orders pass; the REASON_CRASH exit
        // must come out as JAVA_CRASH.
        assertTrue(reasons.equals("ANR,JAVA_CRASH") || reasons.equals("JAVA_CRASH,ANR"));
        assertTrue(reported.getJSONObject(0).getString("id").matches("[a-f0-9]{32}"));
        // Identical arguments must give identical JSON, so the ids cannot be random per call.
        assertEquals(json, NativeDiagnostics.recentExits(app, Long.toString(since), INSTANCE));
        assertEquals("[]", NativeDiagnostics.recentExits(app, Long.toString(since), INSTANCE.toUpperCase()));
        assertEquals("[]", NativeDiagnostics.recentExits(app, "0", INSTANCE));
    }
}
