/*
 * Drives SocialLoginModule's WeChat and Alipay login calls as the uni runtime would, and appends
 * every map the module passes to its callback to results. WeChat requests go out through the
 * page's shadow package manager, where the WeChat package must be installed with the SDK's
 * expected signature. Replies come back by building WXEntryActivity with a reply intent, and the
 * module's answer is read only after the main looper is idled. Alipay goes through the AuthTask
 * stub, whose preset answer is cleared after each test so it cannot leak into the next, and its
 * results are polled because they arrive later.
 */
package com.zl.zlfw.socialauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zl.zlfw.wxapi.WXEntryActivity;
import com.zl.zlfw.wxapi.WXPayEntryActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 to 13: WeChat and Alipay login through the uni module, and the WeChat callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    private static final String APP_ID = "wx0123456789abcdef";
    private static final String STATE = "state_0123456789abcdef0123456789";

    /**
     * A real PandoraEntry activity gives the module a page to start WeChat from and a package
     * manager to install into. JUnit builds a new test instance per test, so each test gets a
     * fresh page, module and results list.
     */
    private final Activity page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    private final List<Map<String, Object>> results = new ArrayList<>();
    @SuppressWarnings("unchecked")
    private final UniJSCallback callback = data -> results.add((Map<String, Object>) data);
    private final SocialLoginModule module = new SocialLoginModule();

    /** The runtime's part: the module gets the page's instance. */
    public SocialLoginTest() {
        module.mUniSDKInstance = new UniModule.Instance(page);
    }

    @After
    public void resetAnswer() {
        AuthTask.answer(null);
    }

    /** Plays the WeChat app: installed with the signature that the SDK checks. */
    private void installWechat() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The signature text is read by reflection from the SDK's own static field, so the
        // installed package carries exactly the value the SDK compares against.
        wechat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(page.getPackageManager()).installPackage(wechat);
    }

    private Map<String, Object> last() {
        // Idling first runs anything the module posted to the main thread; without it results may
        // still be empty and get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    private void authorizeWechat(String appId, String state) {
        JSONObject options = new JSONObject();
        options.put("appId", appId);
        options.put("state", state);
        module.authorizeWechat(options, callback);
    }

    /** WeChat's reply to the request, as the SDK's handleIntent accepts it, or with a wrong checksum. */
    private void reply(int errCode, String state, boolean valid) {
        SendAuth.Resp response = new SendAuth.Resp();
        response.errCode = errCode;
        response.code = "CODE";
        response.state = state;
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + APP_ID;
        byte[] checksum = com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm");
        // valid=false puts a one-byte array in place of the value computed into checksum;
        // wechatRepliesThatFail expects that reply to end in CALLBACK_ERROR.
        Intent intent = new Intent(page, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", valid ? checksum : new byte[] {1});
        // The test reads the module's answer to this reply through last().
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void wechatLoginGivesTheAuthCode() throws Exception {
        installWechat();
        authorizeWechat(APP_ID, STATE);
        // Authorizing must store the app id under WECHAT_APP_ID_KEY and start an activity in the
        // com.tencent.mm package.
        assertEquals(APP_ID, page.getSharedPreferences(SocialLoginModule.WECHAT_APP_ID_PREFERENCES,
                Context.MODE_PRIVATE).getString(SocialLoginModule.WECHAT_APP_ID_KEY, null));
        assertEquals("com.tencent.mm", shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
        reply(BaseResp.ErrCode.ERR_OK, STATE, true);
        assertEquals("CODE", last().get("authCode"));
        assertEquals(STATE, last().get("state"));
    }

    @Test
    public void wechatRefusesBeforeSendingARequest() throws Exception {
        // The refusals come in a fixed order. A short state is refused even with a valid id, then
        // an id containing a space, then the missing WeChat app. Only after installing does a
        // request go out, and a second call while it is open is refused as in progress. The open
        // request still completes with the code afterwards.
        authorizeWechat(APP_ID, "short");
        assertEquals("微信登录暂不可用", last().get("error"));
        authorizeWechat("wx id", STATE);
        assertEquals("微信移动应用配置无效，请联系管理员", last().get("error"));
        authorizeWechat(APP_ID, STATE);
        assertEquals("未安装微信，无法使用该方式登录", last().get("error"));
        installWechat();
        authorizeWechat(APP_ID, STATE);
        authorizeWechat(APP_ID, STATE);
        assertEquals("微信授权正在处理中", last().get("error"));
        reply(BaseResp.ErrCode.ERR_OK, STATE, true);
        assertEquals("CODE", last().get("authCode"));
    }

    @Test
    public void wechatRepliesThatFail() throws Exception {
        installWechat();
        authorizeWechat(APP_ID, STATE);
        // A state differing by one trailing character gives STATE_MISMATCH. A new request is
        // started before each later reply so each reply has a request to answer.
        reply(BaseResp.ErrCode.ERR_OK, STATE + "x", true);
        assertEquals("STATE_MISMATCH", last().get("errorCode"));
        authorizeWechat(APP_ID, STATE);
        reply(BaseResp.ErrCode.ERR_USER_CANCEL, STATE, true);
        // A cancel is reported with WeChat's numeric code in errorCode (ERR_USER_CANCEL is -2) and
        // cancelled=true.
        assertEquals("WECHAT_ERR_-2", last().get("errorCode"));
        assertEquals(true, last().get("cancelled"));
        authorizeWechat(APP_ID, STATE);
        reply(BaseResp.ErrCode.ERR_OK, STATE, false);
        assertEquals("CALLBACK_ERROR", last().get("errorCode"));
    }

    private void authorizeAlipay(String authInfo) throws Exception {
        JSONObject options = new JSONObject();
        options.put("authInfo", authInfo);
        module.authorizeAlipay(options, callback);
    }

    private Map<String, Object> alipayResult() throws Exception {
        // Waits up to 6000 rounds of 10 ms, about a minute, idling the main looper each round,
        // since the Alipay answer arrives asynchronously. remove(0) hands answers back oldest
        // first.
        for (int i = 0; i < 6000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    @Test
    public void alipayLoginGivesTheAuthCode() throws Exception {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "9000");
        answer.put("result", "success=true&auth_code=A1&result_code=200&target_id=T");
        // Status 9000 with a target_id equal to the one in authInfo is the success case; the
        // parser tests below show the outcome when either differs.
        AuthTask.answer(answer);
        authorizeAlipay("app_id=1&target_id=T");
        Map<String, Object> result = alipayResult();
        assertEquals("A1", result.get("authCode"));
        assertEquals("T", result.get("targetId"));
        AuthTask.answer(null);
        // With the answer cleared the stub reports failure. The second call, made before the first
        // finishes, is refused at once, so the in-progress error is the first result and
        // AUTH_FAILED comes after it.
        authorizeAlipay("app_id=1&target_id=T");
        authorizeAlipay("app_id=1&target_id=T");
        assertEquals("支付宝授权正在处理中", results.remove(0).get("error"));
        assertEquals("AUTH_FAILED", alipayResult().get("errorCode"));
    }

    private static String parsed(String status, String result, String authInfo) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("result", result);
        return (String) AlipayAuthResultParser.parse(answer, authInfo).get("errorCode");
    }

    @Test
    public void alipayResultParserOutcomes() {
        // Expected outcomes: status 6001 gives USER_CANCELLED. Status 9000 gives INVALID_REQUEST
        // when authInfo has no target_id, STATE_MISMATCH when the target_ids differ,
        // AUTH_NOT_COMPLETED for result_code 1005, and MISSING_CODE when auth_code is absent.
        assertEquals("USER_CANCELLED", parsed("6001", "", "target_id=T"));
        assertEquals("INVALID_REQUEST", parsed("9000", "auth_code=A&result_code=200", "app_id=1"));
        assertEquals("STATE_MISMATCH", parsed("9000", "auth_code=A&result_code=200&target_id=U", "target_id=T"));
        assertEquals("AUTH_NOT_COMPLETED", parsed("9000", "auth_code=A&result_code=1005", "target_id=T"));
        assertEquals("MISSING_CODE", parsed("9000", "result_code=200", "target_id=T"));
    }

    @Test
    public void wechatPayCallbackOpensAtItsClassName() {
        // The pay callback must resolve by its full class name and be exported so another app can
        // start it; building it must not throw.
        Intent intent = new Intent().setClassName(page, "com.zl.zlfw.wxapi.WXPayEntryActivity");
        ActivityInfo info = page.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        assertNotNull(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get());
    }
}
