package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's sign-in (a service that is not rebuilt): it answers a failure
 * unless a test's own call to {@link #answer} sets the answer.
 */
public class AuthTask {
    private static volatile Map<String, String> answer;

    public AuthTask(Activity activity) {
    }

    /** For tests only: the result that authV2 gives, or null for the failure. */
    public static void answer(Map<String, String> result) {
        answer = result;
    }

    /**
     * Unlike Alipay's SDK, no sign-in runs: gives the preset answer, else status 4000.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
        } else {
            result.put("resultStatus", "4000");
            result.put("result", "");
        }
        return result;
    }
}
