/*
 * Runs the detector screen on generated photos of discs with a small generated model and reads its
 * result. run starts the screen with the photo path and an empty template, then pumps the main
 * looper until the screen finishes, and detect also requires RESULT_OK. assertDiscs parses the
 * rawResult JSON. It needs one rebar per disc, with each disc centre matched by a box centre
 * within 0.04, in fractions of the photo size.
 */
package com.gardevik.cloudtplus.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.gardevik.cloudtplus.CloudTPlusConfig;
import com.gardevik.rebarrec.TinyRebarModel;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TensflowActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The model path is a static setting, so it is set again before each test. This undoes the
        // missing-model path that failureEndsTheScreenCancelled leaves behind.
        CloudTPlusConfig.AI_MODEL_PATH = TinyRebarModel.write(tmp.newFile("m.tflite")).getPath();
    }

    /** One pass under 800 px, 2x2 tiles above; one rebar per disc, left/top + size as fractions. */
    @Test
    public void detectsOneRebarPerDisc() throws Exception {
        int[][] small = {{130, 120}, {400, 120}, {265, 360}};
        Intent result = detect(TinyRebarModel.writeDiscs(tmp.newFile("s.jpg"), 640, 480, 27, small));
        assertDiscs(result, small, 640, 480);
        // The detectSpend extra tells the two paths apart. It is absent for the single pass on
        // 640x480 and present for the tiled 1000x1000 photo.
        assertNull(result.getStringExtra("detectSpend"));

        int[][] big = {{300, 300}, {700, 300}, {300, 700}, {700, 700}};
        result = detect(TinyRebarModel.writeDiscs(tmp.newFile("b.jpg"), 1000, 1000, 27, big));
        assertDiscs(result, big, 1000, 1000);
        assertNotNull(result.getStringExtra("detectSpend"));
    }

    /**
     * Tiled path: a disc by the top edge in the overlap of two tiles is found in both and merged
     * by NMS; a green disc's small box falls to the area filter (under 0.6 of the mean area).
     */
    @Test
    public void tiledPathMergesDuplicatesAndDropsOddAreas() throws Exception {
        int[][] white = {{300, 350}, {700, 350}, {700, 700}, {500, 80}};
        // The fifth disc carries GREEN as a third value and is not in the expected list, so a
        // rebar kept for it would break the count check.
        File jpeg = TinyRebarModel.writeDiscs(tmp.newFile("t.jpg"), 1000, 1000, 27,
                white[0], white[1], white[2], white[3], new int[]{300, 700, Color.GREEN});
        assertDiscs(detect(jpeg), white, 1000, 1000);
    }

    /** An unreadable photo or a model that fails to load ends the screen with no result. */
    @Test
    public void failureEndsTheScreenCancelled() throws Exception {
        // The first run uses a photo file that does not exist, and the second uses a valid photo
        // with a model path that does not exist.
        assertEquals(Activity.RESULT_CANCELED, run(new File(tmp.getRoot(), "none.jpg")).getResultCode());
        File jpeg = TinyRebarModel.writeDiscs(tmp.newFile("s.jpg"), 640, 480, 27, new int[]{130, 120});
        CloudTPlusConfig.AI_MODEL_PATH = new File(tmp.getRoot(), "none.tflite").getPath();
        assertEquals(Activity.RESULT_CANCELED, run(jpeg).getResultCode());
    }

    private Intent detect(File jpeg) throws Exception {
        ShadowActivity shadow = run(jpeg);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private ShadowActivity run(File jpeg) throws Exception {
        Intent intent = new Intent().putExtra("imageDataUrl", jpeg.getPath()).putExtra("template", "");
        Activity activity = Robolectric.buildActivity(TensflowActivity.class, intent).setup().get();
        // The loop ends as soon as the screen finishes, or after 30 s of wall time, in which case
        // the assertion below fails.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    private static void assertDiscs(Intent result, int[][] discs, int width, int height) throws Exception {
        JSONArray rebars = new JSONObject(result.getStringExtra("rawResult"))
                .getJSONObject("rawResult").getJSONArray("rebar");
        // The count is compared first, so a duplicate or an extra box fails even when every disc
        // is hit.
        assertEquals(discs.length, rebars.length());
        for (int[] disc : discs) {
            boolean hit = false;
            for (int i = 0; i < rebars.length(); i++) {
                JSONArray c = rebars.getJSONObject(i).getJSONArray("coordinate");
                // Coordinates are left, top, width and height as fractions. Take the disc at
                // (130,120) on 640x480, whose centre fractions are 0.203 and 0.25: a box with left
                // 0.16 and width 0.085 has its centre x at 0.2025, within 0.04.
                hit |= Math.abs(c.getDouble(0) + c.getDouble(2) / 2 - (double) disc[0] / width) < 0.04
                        && Math.abs(c.getDouble(1) + c.getDouble(3) / 2 - (double) disc[1] / height) < 0.04;
            }
            assertTrue("disc at " + disc[0] + "," + disc[1], hit);
        }
    }
}
