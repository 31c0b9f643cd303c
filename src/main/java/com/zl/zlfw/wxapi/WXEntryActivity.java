/*
 * Receives WeChat SDK callbacks and reports every outcome to SocialLoginModule.completeWechat.
 * onCreate reads the app id stored under SocialLoginModule's preference keys and checks it. It
 * then builds the API object and lets it dispatch the intent to onReq or onResp. Each failure path
 * passes a null response with an error message and finishes. onResp passes the response with a
 * null message.
 */
package com.zl.zlfw.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zl.zlfw.socialauth.SocialLoginModule;

/**
 * WeChat callback receiver at the standard WXEntryActivity class name/path: forwards the
 * response to SocialLoginModule.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String appId = wechatAppId();
        if (appId.isEmpty()) {
            SocialLoginModule.completeWechat(null, "微信登录配置无效，请重试", false);
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, appId, false);
        // handleIntent returning false means the intent could not be dispatched to a callback, so
        // it is reported as an invalid callback.
        if (!api.handleIntent(getIntent(), this)) {
            SocialLoginModule.completeWechat(null, "微信授权回调无效，请重试", false);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // api stays null when onCreate found no valid app id, and that case is reported the same
        // way as an undispatchable intent.
        if (api == null || !api.handleIntent(intent, this)) {
            SocialLoginModule.completeWechat(null, "微信授权回调无效，请重试", false);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests are not forwarded; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        SocialLoginModule.completeWechat(baseResp, null, false);
        finish();
    }

    private String wechatAppId() {
        String stored = getSharedPreferences(SocialLoginModule.WECHAT_APP_ID_PREFERENCES, Context.MODE_PRIVATE)
                .getString(SocialLoginModule.WECHAT_APP_ID_KEY, null);
        if (validAppId(stored)) return stored.trim();
        return "";
    }

    private static boolean validAppId(String value) {
        // Accepts 1 to 64 letters, digits, underscores or hyphens; for example "wx_12-ab" passes,
        // while an empty string or " wx1" with a space fails.
        return value != null && value.matches("[A-Za-z0-9_-]{1,64}");
    }
}
