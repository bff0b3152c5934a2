/*
 * Runs RebarAI on a synthetic picture of five discs with a small model written for the test. It
 * checks that each disc is found exactly once, in the bitmap's pixel coordinates. A second test
 * checks that a missing model file stops construction.
 */
package com.gardevik.rebarrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RebarAITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tiles of 400 px (2x2, 0.3 overlap) plus the whole image; the centre disc is in all. */
    @Test
    public void recRebarFindsEachDiscOnceInBitmapPixels() throws Exception {
        // Loads OpenCV's native library before the detector runs.
        OpenCVLoader.initDebug();
        Context context = RuntimeEnvironment.getApplication();
        // Four discs near the corners and one at (340, 340); with 400-px tiles starting at 0 and
        // 280, 340 lies inside every tile and the whole image, so a count of 5 means its repeated
        // hits are kept as one.
        int[][] discs = {{100, 100}, {580, 100}, {340, 340}, {100, 580}, {580, 580}};
        File jpeg = TinyRebarModel.writeDiscs(tmp.newFile("in.jpg"), 680, 680, 18, discs);
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        String model = TinyRebarModel.write(tmp.newFile("m.tflite")).getPath();

        List<Detection> found = new RebarAI(context, model, true).recRebar(context, bitmap);

        assertEquals(discs.length, found.size());
        for (int[] disc : discs) {
            boolean hit = false;
            for (Detection d : found) {
                // A hit is a box whose centre lies within 25 px of the disc centre on both axes.
                hit |= Math.abs((d.x1 + d.x2) / 2 - disc[0]) < 25 && Math.abs((d.y1 + d.y2) / 2 - disc[1]) < 25;
            }
            assertTrue("disc at " + disc[0] + "," + disc[1], hit);
        }
    }

    /** A missing model fails the construction instead of giving a detector with no interpreter. */
    @Test
    public void missingModelFailsConstruction() {
        Context context = RuntimeEnvironment.getApplication();
        String missing = new File(tmp.getRoot(), "none.tflite").getPath();
        // The constructor itself throws for a missing file.
        assertThrows(IllegalStateException.class, () -> new RebarAI(context, missing, true));
    }
}
