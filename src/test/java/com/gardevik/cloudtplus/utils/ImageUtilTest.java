/*
 * Checks where ImageUtil draws watermarks and text, that it shrinks a JPEG file under a size
 * limit, and that it saves a video's first frame with a mark. Positions are read back as the box
 * of dark pixels on a white source, at xhdpi where each dp of padding is 2 px.
 */
package com.gardevik.cloudtplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** Run at density 2, so that the paddings' dp count twice in pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ImageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Left, top, right, bottom of the pixels that are not white. */
    private static int[] inkBox(Bitmap bitmap) {
        // Starts from an empty box, right and bottom at -1, so the first dark pixel sets all four
        // sides; with no dark pixel the box comes back unchanged.
        int[] box = {bitmap.getWidth(), bitmap.getHeight(), -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Red below 128 counts as ink, so black marks and text are found and white is not.
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    private static void assertNear(int expected, int actual) {
        // Text edges depend on font rendering, so text positions allow 2 px either way.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 2);
    }

    @Test
    public void watermarksAndTextLandWhereTheRulesSay() {
        Bitmap src = solid(100, 80, Color.WHITE);
        Bitmap mark = solid(10, 10, Color.BLACK);
        // 5 dp = 10 px from the right and bottom edges.
        assertEquals(80, inkBox(ImageUtil.createWaterMaskRightBottom(context, src, mark, 5, 5))[0]);
        // Last ink row: 80 - 10 - 1 = 69, since the bottom row is inclusive.
        assertEquals(69, inkBox(ImageUtil.createWaterMaskRightBottom(context, src, mark, 5, 5))[3]);
        int[] leftTop = inkBox(ImageUtil.createWaterMaskLeftTop(context, src, mark, 5, 5));
        assertEquals(10, leftTop[0]);
        assertEquals(10, leftTop[1]);
        // Centring rounds down: (100 - 11) / 2 = 44.5 gives 44 and (80 - 11) / 2 = 34.5 gives 34;
        // an odd-sized mark makes the rounding visible.
        int[] center = inkBox(ImageUtil.createWaterMaskCenter(src, solid(11, 11, Color.BLACK)));
        assertEquals(44, center[0]);
        assertEquals(34, center[1]);

        // Text's glyphs start at the top padding and end on the bottom padding (baseline).
        int[] text = inkBox(ImageUtil.drawTextToLeftTop(context, src, "H", 10, Color.BLACK, 5, 5));
        assertNear(10, text[0]);
        assertNear(10, text[1]);
        // Right-bottom text should end near 100 - 10 = 90, its baseline near 80 - 10 = 70.
        text = inkBox(ImageUtil.drawTextToRightBottom(context, src, "H", 10, Color.BLACK, 5, 5));
        assertNear(90, text[2]);
        assertNear(70, text[3]);
        // The centre mark covered this pixel, so its staying white shows the helpers draw on a new
        // bitmap, not on src.
        assertEquals(Color.WHITE, src.getPixel(50, 40));
    }

    @Test
    public void reduceImageFileShrinksUnderTheAskedSize() throws Exception {
        // Noise from a fixed seed compresses poorly and the same way each run, giving a file over
        // 100 KB.
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File file = tmp.newFile("noise.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(file.length() > 100 * 1024);
        // The limit is in KB, 20 meaning 20 * 1024 bytes; the width check shows the image is also
        // scaled down, not only recompressed.
        ImageUtil.reduceImageFile(file.getPath(), 20, 0.8);
        assertTrue(file.length() <= 20 * 1024);
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() < 400);
    }

    @Test
    public void videoFirstImageCarriesTheVideoMark() throws Exception {
        // The shadow retriever hands this 200x100 blue frame for time 1000 of that path; no real
        // video file is needed.
        ShadowMediaMetadataRetriever.addFrame("/videos/a.mp4", 1000, solid(200, 100, Color.BLUE));
        File thumb = tmp.newFile("a.mp4.png");
        ImageUtil.createVideoFirstImage(context, "/videos/a.mp4", thumb);
        Bitmap written = BitmapFactory.decodeFile(thumb.getPath());
        assertEquals(200, written.getWidth());
        // The mark's white centre sits at the frame's centre; the rest is the frame.
        assertTrue(Color.red(written.getPixel(100, 50)) > 200);
        // A corner keeps the frame's blue; blue has red 0, so the bright centre above can only be
        // the mark.
        assertTrue(Color.red(written.getPixel(10, 10)) < 50 && Color.blue(written.getPixel(10, 10)) > 200);
    }
}
