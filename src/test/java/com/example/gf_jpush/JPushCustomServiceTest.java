/*
 * Robolectric test that JPushCustomService can be created and given one start command, and that it
 * then returns a non-null binder for a plain Intent.
 */
package com.example.gf_jpush;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPushCustomServiceTest {

    /** The push service the manifest declares starts and binds. */
    @Test
    public void startsAndBinds() {
        JPushCustomService service = Robolectric.buildService(JPushCustomService.class)
                .create().startCommand(0, 1).get();
        assertNotNull(service.onBind(new Intent()));
    }
}
