/*
 * Exposes WeChat and Alipay login to uni-app JavaScript and delivers each result to the caller's
 * callback as a map holding either an auth code or an error message. A WeChat request stores its
 * callback and expected state in static fields under a lock, and its result arrives later through
 * the public static completeWechat, which clears that pending pair before checking the response.
 * An Alipay request runs the blocking SDK call on one daemon thread, parses the result with
 * AlipayAuthResultParser and posts delivery back to the main thread. At most one authorization per
 * provider can be in flight at a time.
 */
package com.zl.zlfw.socialauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocialLoginModule extends UniModule {
    /**
     * authorizeWechat saves each accepted appId in this preferences file under WECHAT_APP_ID_KEY.
     */
    public static final String WECHAT_APP_ID_PREFERENCES = "mall_social_login";
    public static final String WECHAT_APP_ID_KEY = "wechat_app_id";

    /**
     * Guards pendingWechatCallback and pendingWechatState, which authorizeWechat sets and
     * completeWechat reads and clears.
     */
    private static final Object WECHAT_LOCK = new Object();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * True while an Alipay authorization is in flight; it is reset on the main thread just before
     * that callback is delivered.
     */
    private static final AtomicBoolean ALIPAY_RUNNING = new AtomicBoolean(false);
    /**
     * One thread runs Alipay calls one after another, and as a daemon it does not keep the process
     * alive.
     */
    private static final ExecutorService ALIPAY_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mall-alipay-auth");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Non-null while a WeChat request awaits completeWechat, which makes further requests fail as
     * already in progress.
     */
    private static UniJSCallback pendingWechatCallback;
    private static String pendingWechatState;

    @UniJSMethod(uiThread = true)
    public void authorizeWechat(JSONObject options, UniJSCallback callback) {
        Activity activity = currentActivity();
        String appId = options == null ? null : options.getString("appId");
        String state = options == null ? null : options.getString("state");
        // The state must be 32 to 64 letters, digits, underscores or hyphens, so a 31-character
        // state is rejected; a null callback makes invoke do nothing.
        if (activity == null || callback == null || !validState(state)) {
            invoke(callback, failure("微信登录暂不可用"));
            return;
        }
        if (!validAppId(appId)) {
            invoke(callback, failure("微信移动应用配置无效，请联系管理员"));
            return;
        }

        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
        if (!wxApi.isWXAppInstalled()) {
            invoke(callback, failure("未安装微信，无法使用该方式登录"));
            return;
        }
        if (!wxApi.registerApp(appId)) {
            invoke(callback, failure("微信应用注册失败，请检查开放平台 AppID 配置"));
            return;
        }

        // Checking and setting the pending fields under one lock keeps two requests from both
        // becoming pending.
        synchronized (WECHAT_LOCK) {
            if (pendingWechatCallback != null) {
                invoke(callback, failure("微信授权正在处理中"));
                return;
            }
            pendingWechatCallback = callback;
            pendingWechatState = state;
            activity.getSharedPreferences(WECHAT_APP_ID_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(WECHAT_APP_ID_KEY, appId)
                .apply();
        }

        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        // When the request cannot be sent, completeWechat with a null response clears the pending
        // fields and reports this message with errorCode CALLBACK_ERROR.
        if (!wxApi.sendReq(request)) {
            completeWechat(null, "微信授权启动失败", false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void authorizeAlipay(JSONObject options, UniJSCallback callback) {
        Activity activity = currentActivity();
        String authInfo = options == null ? null : options.getString("authInfo");
        // authInfo must be non-blank and at most 8192 characters.
        if (activity == null || callback == null || authInfo == null
                || authInfo.trim().isEmpty() || authInfo.length() > 8192) {
            invoke(callback, failure("支付宝登录暂不可用"));
            return;
        }
        // compareAndSet claims the single Alipay slot; if the flag is already true, another
        // request holds it.
        if (!ALIPAY_RUNNING.compareAndSet(false, true)) {
            invoke(callback, failure("支付宝授权正在处理中"));
            return;
        }

        ALIPAY_EXECUTOR.execute(() -> {
            Map<String, String> result = null;
            try {
                // authV2 blocks until Alipay returns, which is why it runs on the executor; if it
                // throws, result stays null and the parser reports AUTH_FAILED.
                result = new AuthTask(activity).authV2(authInfo, true);
            } catch (RuntimeException ignored) {
                // A provider failure is normalized and returned to JavaScript as an authorization failure.
            }
            Map<String, Object> payload = AlipayAuthResultParser.parse(result, authInfo);
            MAIN_HANDLER.post(() -> {
                ALIPAY_RUNNING.set(false);
                invoke(callback, payload);
            });
        });
    }

    /**
     * A null response or one that is not a SendAuth.Resp fails with the given message, or a
     * generic one when it is null, and errorCode INVALID_CALLBACK when no message was given.
     */
    public static void completeWechat(BaseResp response, String unavailableMessage, boolean cancelledByUser) {
        MAIN_HANDLER.post(() -> {
            String message = unavailableMessage;
            boolean cancelled = cancelledByUser;
            String errorCode = message == null ? "INVALID_CALLBACK" : "CALLBACK_ERROR";
            UniJSCallback callback;
            String expectedState;
            // Taking and clearing the pending pair in one step completes each request at most
            // once; later calls find no callback and return.
            synchronized (WECHAT_LOCK) {
                callback = pendingWechatCallback;
                expectedState = pendingWechatState;
                pendingWechatCallback = null;
                pendingWechatState = null;
            }
            if (callback == null) return;

            if (response instanceof SendAuth.Resp) {
                SendAuth.Resp auth = (SendAuth.Resp) response;
                if (auth.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The returned state must equal the one sent, so a reply to an earlier or
                    // foreign request fails with STATE_MISMATCH.
                    if (expectedState == null || !expectedState.equals(auth.state)) {
                        message = "微信返回的授权状态不匹配，请重新发起登录";
                        errorCode = "STATE_MISMATCH";
                    } else if (auth.code == null || auth.code.trim().isEmpty()) {
                        message = "微信未返回有效授权码，请重新发起登录";
                        errorCode = "MISSING_CODE";
                    } else {
                        Map<String, Object> success = new HashMap<>();
                        success.put("authCode", auth.code);
                        success.put("state", auth.state);
                        invoke(callback, success);
                        return;
                    }
                } else {
                    // Only ERR_USER_CANCEL counts as cancelled, and the raw code forms the
                    // errorCode, for example WECHAT_ERR_-4 for ERR_AUTH_DENIED.
                    cancelled = auth.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                    message = wechatErrorMessage(auth.errCode);
                    errorCode = "WECHAT_ERR_" + auth.errCode;
                }
            }

            Map<String, Object> failed = failure(message == null ? "微信授权失败，请重试" : message);
            failed.put("cancelled", cancelled);
            failed.put("errorCode", errorCode);
            invoke(callback, failed);
        });
    }

    /**
     * Four known error codes get specific messages, and any other code gets a generic message that
     * includes the number.
     */
    private static String wechatErrorMessage(int errCode) {
        if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
            return "微信拒绝授权（错误码 -4），请检查开放平台应用状态和登录权限";
        if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
            return "已取消微信登录";
        if (errCode == BaseResp.ErrCode.ERR_UNSUPPORT)
            return "当前微信版本不支持此登录方式（错误码 -5），请升级微信";
        if (errCode == BaseResp.ErrCode.ERR_BAN)
            return "微信登录权限受限（错误码 -6），请检查开放平台应用状态";
        return "微信授权失败（错误码 " + errCode + "），请检查开放平台应用配置并重试";
    }

    /**
     * Returns null unless the instance context is an Activity, which makes both authorize methods
     * report login as unavailable.
     */
    private Activity currentActivity() {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * An appId is 1 to 64 letters, digits, underscores or hyphens.
     */
    private static boolean validAppId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,64}");
    }

    private static boolean validState(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{32,64}");
    }

    private static Map<String, Object> failure(String error) {
        Map<String, Object> failure = new HashMap<>();
        failure.put("error", error);
        return failure;
    }

    /**
     * A null callback is skipped, and a RuntimeException thrown while delivering is swallowed so
     * the caller's thread continues.
     */
    private static void invoke(UniJSCallback callback, Map<String, Object> payload) {
        if (callback == null) return;
        try {
            callback.invoke(payload);
        } catch (RuntimeException ignored) {
            // Failures while delivering the callback are ignored.
        }
    }
}
