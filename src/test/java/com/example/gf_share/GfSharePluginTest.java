/*
 * Drives the "gf_share" method channel through a started MainActivity and checks each reply as a
 * DartCall string. Share calls are checked through the last "ShareAction" log line and the
 * dialog's items. Init and enableReport are checked through static fields of UMConfigure,
 * MobclickAgent and PlatformConfig. These static fields carry over between calls, so later
 * assertions depend on earlier calls in the same test.
 */
package com.example.gf_share;

import static com.gardevik.cloudt.countapp.DartCall.lastLog;
import static com.gardevik.cloudt.countapp.DartCall.map;
import static com.gardevik.cloudt.countapp.DartCall.on;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gardevik.cloudt.countapp.DartCall;
import com.gardevik.cloudt.countapp.MainActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "gf_share" channel as MainActivity registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class GfSharePluginTest {

    /**
     * The share arguments plus one extra key, either "platformType" or "platformTypes". The title
     * and description differ so that a swap shows in the log.
     */
    private static HashMap<String, Object> page(String platformKey, Object platform) {
        return map("title", "T", "url", "http://127.0.0.1/page", "descr", "D",
                "thumbUrl", "http://127.0.0.1/thumb.png", platformKey, platform);
    }

    /** A share answers "", bad arguments fail, the timeline gets title and description swapped. */
    @Test
    public void shareToOnePlatform() {
        MainActivity activity = DartCall.start();
        // "success:" with nothing after it means the reply was an empty string, because DartCall
        // appends the result to the prefix.
        assertEquals("success:", on(activity, "gf_share", "share", page("platformType", "QQ")).reply);
        assertEquals("share QQ: title=T, description=D", lastLog("ShareAction"));
        assertEquals("success:", on(activity, "gf_share", "share", page("platformType", "WechatTimeLine")).reply);
        // WechatTimeLine maps to WEIXIN_CIRCLE, and its log shows the title and description
        // swapped.
        assertEquals("share WEIXIN_CIRCLE: title=D, description=T", lastLog("ShareAction"));

        // Platform names are case-sensitive, so "qq" is rejected.
        assertEquals("error:-1:参数错误", on(activity, "gf_share", "share", page("platformType", "qq")).reply);
        HashMap<String, Object> untitled = page("platformType", "QQ");
        untitled.remove("title");
        // A missing title also gives the argument error.
        assertEquals("error:-1:参数错误", on(activity, "gf_share", "share", untitled).reply);
    }

    /** The board lists the known platforms asked for (WeChat ones when none), and shares the choice. */
    @Test
    public void shareMenuSharesTheChosenPlatform() {
        MainActivity activity = DartCall.start();
        DartCall menu = on(activity, "gf_share", "showShareMenu",
                page("platformTypes", new ArrayList<>(List.of("QQ", "Twitter", "SMS"))));
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Twitter is dropped as unknown, and the remaining platforms keep their requested order.
        assertArrayEquals(new String[]{"QQ", "SMS"}, board.getItems());
        // Showing the board gives no reply until an item is chosen.
        assertNull(menu.reply);
        // Item 1 is SMS, the second of the two listed.
        board.clickOnItem(1);
        assertEquals("success:", menu.reply);
        assertEquals("share SMS: title=T, description=D", lastLog("ShareAction"));

        // With no known platform left, the board falls back to the two WeChat targets.
        on(activity, "gf_share", "showShareMenu", page("platformTypes", new ArrayList<>(List.of("Twitter"))));
        assertArrayEquals(new String[]{"WEIXIN", "WEIXIN_CIRCLE"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /** Sign-in has no account here; unknown or no platform means WeChat. */
    @Test
    public void authAnswersTheSignInError() {
        MainActivity activity = DartCall.start();
        // The error names the platform sign-in was asked for.
        assertEquals("error:-1:Sign-in with QQ is not available here", on(activity, "gf_share", "auth", "QQ").reply);
        assertEquals("error:-1:Sign-in with WEIXIN is not available here", on(activity, "gf_share", "auth", null).reply);
        // A null argument and an unknown name both end up as WEIXIN.
        assertEquals("error:-1:Sign-in with WEIXIN is not available here", on(activity, "gf_share", "auth", "Line").reply);
    }

    /** Init sets WeChat keys only when given one, with or without an activity; both calls answer. */
    @Test
    public void initAndEnableReportConfigureAnalytics() {
        MainActivity activity = DartCall.start();
        // Empty WeChat keys leave PlatformConfig untouched, as the assertion below shows.
        assertEquals("success:null", on(activity, "gf_share", "init",
                map("appkey", "ak", "flavor", "beta", "wxAppKey", "", "wxSecret", "")).reply);
        assertEquals("ak", UMConfigure.appkey);
        assertEquals("beta", UMConfigure.channel);
        assertEquals(UMConfigure.DEVICE_TYPE_PHONE, UMConfigure.deviceType);
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.pageCollectionMode);
        assertNull(PlatformConfig.weixinId);
        // A second init with keys overwrites the WeChat keys.
        on(activity, "gf_share", "init", map("appkey", "ak", "flavor", "beta", "wxAppKey", "wx1", "wxSecret", "s1"));
        assertEquals("wx1", PlatformConfig.weixinId);
        assertEquals("s1", PlatformConfig.weixinSecret);

        // enableReport switches uncaught-exception catching on and off.
        assertEquals("success:null", on(activity, "gf_share", "enableReport", true).reply);
        assertTrue(MobclickAgent.catchUncaughtExceptions);
        on(activity, "gf_share", "enableReport", false);
        assertFalse(MobclickAgent.catchUncaughtExceptions);

        // With no activity attached, init still configures analytics.
        activity.getFlutterEngine().getPlugins().detachFromActivity();
        // Detaching the plugins from the activity checks the path where init runs with no activity
        // attached.
        assertEquals("success:null", on(activity, "gf_share", "init",
                map("appkey", "ak2", "flavor", "beta", "wxAppKey", "", "wxSecret", "")).reply);
        assertEquals("ak2", UMConfigure.appkey);
    }
}
