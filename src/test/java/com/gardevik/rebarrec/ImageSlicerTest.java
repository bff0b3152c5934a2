/*
 * Checks how ImageSlicer cuts an image into overlapping boxes and how ImageProcessor reads an
 * asset into an OpenCV Mat. Boxes are x1, y1, x2, y2 lists in pixels, row by row from the top and
 * left to right within a row. The first two size arguments are height, then width. getSliceBboxes
 * takes fixed slice sizes or picks a tier by area, and getSliceBboxesNew splits into a count of
 * equal tiles.
 */
package com.gardevik.rebarrec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSlicerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An asset of 1100x600 cut into 512-px slices (20% overlap) saved as slice_N.jpg; read into a Mat. */
    @Test
    public void slicesAnAssetAndReadsItIntoAMat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 1100x600 JPEG with a red disc at (100, 100), the pixel read back from the Mat below.
        File jpeg = TinyRebarModel.writeDiscs(tmp.newFile("a.jpg"), 1100, 600, 30,
                new int[]{100, 100, Color.RED});
        // Robolectric reads app assets from the resource APK only: add an APK holding this asset.
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/rebar.jpg"));
            zip.write(Files.readAllBytes(jpeg.toPath()));
        }
        // The APK's assets/ entries become readable by name through the context's AssetManager.
        context.getAssets().addAssetPath(apk.getPath());

        ImageSlicer.processAssetImage(context, "rebar.jpg");
        // Six slices: the 3 by 2 grid worked out in getSliceBboxesRules, written as slice_0 to
        // slice_5.
        for (int i = 0; i < 6; i++) {
            Bitmap slice = BitmapFactory.decodeFile(new File(context.getFilesDir(), "slice_" + i + ".jpg").getPath());
            assertEquals(512, slice.getWidth());
            assertEquals(512, slice.getHeight());
        }
        assertFalse(new File(context.getFilesDir(), "slice_6.jpg").exists());

        // The native OpenCV library has to be loaded before any Mat is made.
        OpenCVLoader.initDebug();
        Mat mat = ImageProcessor.ConvertImage2Mat(context, "rebar.jpg");
        assertEquals(600, mat.rows());
        assertEquals(1100, mat.cols());
        double[] bgr = mat.get(100, 100);
        assertEquals(3, bgr.length);
        // OpenCV keeps channels in BGR order, so red is bgr[2]; JPEG loss is why the checks use
        // ranges.
        assertTrue(bgr[2] > 200 && bgr[1] < 60 && bgr[0] < 60);
    }

    /** Manual sizes shift the last row/column back inside; auto tiers; bad arguments. */
    @Test
    public void getSliceBboxesRules() {
        // Step 512 * 0.8 = 409.6 gives starts 0 and 410; a further column would pass 1100, so the
        // last one moves back to 1100 - 512 = 588. Rows do the same: 410 + 512 passes 600, so the
        // second row starts at 88.
        assertEquals(Arrays.asList(box(0, 0, 512, 512), box(410, 0, 922, 512), box(588, 0, 1100, 512),
                        box(0, 88, 512, 600), box(410, 88, 922, 600), box(588, 88, 1100, 600)),
                ImageSlicer.getSliceBboxes(600, 1100, 512, 512, false, 0.2f, 0.2f));
        // low (area up to 2^19): whole image
        assertEquals(Arrays.asList(box(0, 0, 700, 700)),
                ImageSlicer.getSliceBboxes(700, 700, null, null, true, 0.2f, 0.2f));
        // medium, landscape: columns of half the width overlapping by 0.8
        assertEquals(Arrays.asList(box(0, 0, 600, 1000), box(120, 0, 720, 1000), box(240, 0, 840, 1000),
                        box(360, 0, 960, 1000), box(480, 0, 1080, 1000), box(600, 0, 1200, 1000)),
                ImageSlicer.getSliceBboxes(1000, 1200, null, null, true, 0.2f, 0.2f));
        // high, portrait: rows of a quarter of the height overlapping by 0.4
        List<List<Integer>> high = ImageSlicer.getSliceBboxes(2000, 1500, null, null, true, 0f, 0f);
        assertEquals(6, high.size());
        assertEquals(box(0, 300, 1500, 800), high.get(1));
        // Manual mode needs both slice sizes; one null is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> ImageSlicer.getSliceBboxes(600, 1100, null, 512, false, 0.2f, 0.2f));
    }

    /** Slice counts split along the long side; invalid counts or overlaps give the whole image. */
    @Test
    public void getSliceBboxesNewRules() {
        // For 1000 by 500 all 4 slices go along the first, longer side; 900 by 600 splits 6 as 3
        // by 2; a prime 5 can only be 5 by 1.
        assertArrayEquals(new int[]{2, 2}, ImageSlicer.computeSliceCount(680, 680, 4));
        assertArrayEquals(new int[]{4, 1}, ImageSlicer.computeSliceCount(1000, 500, 4));
        assertArrayEquals(new int[]{5, 1}, ImageSlicer.computeSliceCount(100, 100, 5));
        assertArrayEquals(new int[]{3, 2}, ImageSlicer.computeSliceCount(900, 600, 6));
        // Tile side t solves t + (n - 1) * t * (1 - overlap) = length: for 680, two tiles and 0.3
        // that is 680 / 1.7 = 400, with a step of 280.
        assertEquals(Arrays.asList(box(0, 0, 400, 400), box(280, 0, 680, 400),
                        box(0, 280, 400, 680), box(280, 280, 680, 680)),
                ImageSlicer.getSliceBboxesNew(680, 680, 4, 0.3f, 0.3f));
        assertEquals(Arrays.asList(box(0, 0, 500, 500), box(0, 500, 500, 1000)),
                ImageSlicer.getSliceBboxesNew(1000, 500, 2, 0f, 0f));
        // Width 500 in two columns at 0.5: 500 / 1.5 = 333.3 gives 333, and the second tile starts
        // at 167 and ends at the edge.
        assertEquals(Arrays.asList(box(0, 0, 333, 200), box(167, 0, 500, 200)),
                ImageSlicer.getSliceBboxesNew(200, 500, 2, 0f, 0.5f));
        // One slice, zero slices, an overlap of 1 or a negative overlap each give the single
        // whole-image box.
        for (List<List<Integer>> whole : Arrays.asList(
                ImageSlicer.getSliceBboxesNew(200, 300, 1, 0.3f, 0.3f),
                ImageSlicer.getSliceBboxesNew(200, 300, 0, 0.3f, 0.3f),
                ImageSlicer.getSliceBboxesNew(200, 300, 4, 1f, 0.3f),
                ImageSlicer.getSliceBboxesNew(200, 300, 4, 0.3f, -0.1f))) {
            assertEquals(Arrays.asList(box(0, 0, 300, 200)), whole);
        }
    }

    private static List<Integer> box(int x1, int y1, int x2, int y2) {
        return Arrays.asList(x1, y1, x2, y2);
    }
}
