/*
 * Turns the result map returned by an Alipay auth call into a map for JavaScript, holding authCode
 * and targetId on success or error, errorCode and cancelled on failure. Both the returned data and
 * the original auth info string are read as query strings through queryValue.
 */
package com.zl.zlfw.socialauth;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class AlipayAuthResultParser {
    private AlipayAuthResultParser() {
    }

    static Map<String, Object> parse(Map<String, String> result, String expectedAuthInfo) {
        String status = result == null ? null : result.get("resultStatus");
        // Only status 9000 can succeed; a null result map has no status and falls through to
        // AUTH_FAILED.
        if ("9000".equals(status)) {
            String data = result.get("result");
            String code = queryValue(data, "auth_code");
            String resultCode = queryValue(data, "result_code");
            String expectedTargetId = queryValue(expectedAuthInfo, "target_id");
            String returnedTargetId = queryValue(data, "target_id");
            // The target_id must come from the request's own auth info, so a request without one
            // fails even when Alipay reports success.
            if (expectedTargetId.isEmpty()) {
                return failure("支付宝授权状态无效，请重新发起登录", "INVALID_REQUEST", false);
            }
            // A missing returned target_id is accepted; only a different value is rejected.
            if (!returnedTargetId.isEmpty() && !expectedTargetId.equals(returnedTargetId)) {
                return failure("支付宝返回的授权状态不匹配，请重新发起登录", "STATE_MISMATCH", false);
            }
            if (!"200".equals(resultCode)) {
                return failure("支付宝未完成账号授权，请重新发起登录", "AUTH_NOT_COMPLETED", false);
            }
            if (code.isEmpty()) {
                return failure("支付宝未返回有效授权码，请重新发起登录", "MISSING_CODE", false);
            }
            Map<String, Object> success = new HashMap<>();
            success.put("authCode", code);
            success.put("targetId", expectedTargetId);
            return success;
        }
        // Status 6001 is the one case reported as cancelled.
        boolean cancelled = "6001".equals(status);
        return failure(
            cancelled ? "已取消登录" : "支付宝授权失败，请重试",
            cancelled ? "USER_CANCELLED" : "AUTH_FAILED",
            cancelled);
    }

    /**
     * Returns the URL-decoded, trimmed value of the first pair with that name, or "" when it is
     * absent or cannot be decoded; for "a=1&target_id=x%20y" and name target_id it returns "x y".
     */
    private static String queryValue(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            // A separator at index 0 or missing means an empty name or no value, so the pair is
            // skipped.
            if (separator <= 0 || !name.equals(pair.substring(0, separator))) continue;
            try {
                return URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8.name()).trim();
            } catch (Exception ignored) {
                return "";
            }
        }
        return "";
    }

    private static Map<String, Object> failure(String error, String code, boolean cancelled) {
        Map<String, Object> failure = new HashMap<>();
        failure.put("error", error);
        failure.put("errorCode", code);
        failure.put("cancelled", cancelled);
        return failure;
    }
}
