/*
 * Payment callback activity whose behaviour comes entirely from the inherited base class.
 */
package com.zl.zlfw.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
