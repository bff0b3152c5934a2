/*
 * Checks that ToastUtils keeps one shared Toast: a second show reuses it with new text and
 * duration, and hiding cancels it.
 */
package com.gardevik.cloudtplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void oneToastWhoseTextIsReplacedAndHidden() throws Exception {
        // The shared Toast outlives a test: start from none, as a fresh app does.
        Field shared = ToastUtils.class.getDeclaredField("toast");
        shared.setAccessible(true);
        // Clearing the static field makes the first show create the Toast this test then follows.
        shared.set(null, null);
        Application app = RuntimeEnvironment.getApplication();

        ToastUtils.showShort(app, "12 bars");
        Toast first = ShadowToast.getLatestToast();
        ToastUtils.showLong(app, "15 bars");
        // The long toast is the same object, only its text and duration changed.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("15 bars", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, first.getDuration());
        // Replacing the text does not cancel the toast; only hideToast does.
        assertFalse(shadowOf(first).isCancelled());

        ToastUtils.hideToast();
        assertTrue(shadowOf(first).isCancelled());
    }
}
