/*
 * Checks that the WeChat callback entry, started with an intent, finishes straight away and writes
 * that intent into the log that the test helper reads back.
 */
package com.gardevik.cloudt.countapp.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gardevik.cloudt.countapp.DartCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The WeChat callback entry hands its intent on and finishes. */
    @Test
    public void handsOnItsIntentAndFinishes() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent("wx.callback")).create().get();
        assertTrue(activity.isFinishing());
        // The log line is matched by substring, so only the action text wx.callback has to appear
        // somewhere in it.
        assertTrue(DartCall.lastLog("WXCallbackActivity").contains("wx.callback"));
    }
}
