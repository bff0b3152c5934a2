/*
 * Extends WXCallbackActivity without changes, inheriting all of its callback handling.
 */
package com.gardevik.cloudt.countapp.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
