/*
 * Exposes Umeng's WeChat callback activity in this package, adding no behavior of its own.
 */
package com.priteno.qingqing.profile.util.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
