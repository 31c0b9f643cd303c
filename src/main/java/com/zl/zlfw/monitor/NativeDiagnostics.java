/*
 * Reports recent abnormal exits of this app's own process as a JSON array string for a caller that
 * passes a start time and an app instance id. recentExits validates the input, clamps the start
 * time to the last seven days and hands off to the nested Android11 reader, which reads the
 * system's exit history and keeps only newer exits with a known reason. Every rejected input or
 * thrown exception becomes the string "[]", so callers always receive a JSON array.
 */
package com.zl.zlfw.monitor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDiagnostics {
  private NativeDiagnostics() {}

  public static String recentExits(Context context, String sinceMillis, String appInstanceId) {
    // ApplicationExitInfo exists only from API level 30, and the instance id must be exactly 32
    // lowercase hex characters.
    if (Build.VERSION.SDK_INT < 30 || appInstanceId == null || !appInstanceId.matches("[a-f0-9]{32}")) return "[]";
    try {
      // A null or non-numeric value throws here and ends in the catch, giving "[]".
      long since = Long.parseLong(sinceMillis);
      if (since <= 0) return "[]";
      // A since of 1 is raised to now minus seven days, so exits older than a week are never
      // reported.
      long retentionStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
      return Android11.readExits(context, Math.max(since, retentionStart), appInstanceId).toString();
    } catch (Exception e) {
      return "[]";
    }
  }

  private static final class Android11 {
    private static JSONArray readExits(Context context, long since, String appInstanceId) throws Exception {
      JSONArray result = new JSONArray();
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (manager == null) return result;
      // Only the 12 most recent exit records are read; a null package name selects this app.
      List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(null, 0, 12);
      for (ApplicationExitInfo exit : exits) {
        // Exits at exactly the since time are skipped, as are those recorded under any other
        // process name.
        if (exit.getTimestamp() <= since || !context.getPackageName().equals(exit.getProcessName())) continue;
        String reason = reasonOf(exit.getReason());
        if (reason == null) continue;
        String seed = appInstanceId + ":" + exit.getTimestamp() + ":" + exit.getPid() + ":" + reason;
        // The id is a name-based UUID of the seed with hyphens removed, so the same exit gives the
        // same 32-character id on every call.
        String id = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        result.put(new JSONObject().put("id", id).put("reason", reason));
      }
      return result;
    }

    private static String reasonOf(int code) {
      switch (code) {
        case ApplicationExitInfo.REASON_ANR: return "ANR";
        case ApplicationExitInfo.REASON_CRASH: return "JAVA_CRASH";
        case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE_CRASH";
        case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
        default: return null;
      }
    }
  }
}
