package com.gardevik.cloudtplus.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawZoomImageViewTest {
    private Activity activity;
    private DrawZoomImageView view;

    @Before
    public void setUp() {
        // flag and type are static and would carry over from one test to the next, so both are
        // reset first.
        DrawZoomImageView.flag = "";
        DrawZoomImageView.type = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawZoomImageView(activity, null);
        // A fixed 400 x 400 view; every touch point and expected pixel below assumes these bounds.
        view.layout(0, 0, 400, 400);
    }

    /** Shows a w x h photo whose pixel colour encodes its own x and y; returns a frame of the view. */
    private Bitmap show(int w, int h) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red holds the low 8 bits of x, blue the low 8 bits of y, green x's high bits
                // (low nibble) and y's high bits (high nibble). For example x=400, y=200 gives
                // rgb(144, 1, 200). This works up to 4096 px a side.
                px[y * w + x] = Color.rgb(x & 0xFF, (x >> 8) | (y >> 8) << 4, y & 0xFF);
            }
        }
        view.setImageBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
        return frame();
    }

    private Bitmap frame() {
        Bitmap f = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(f));
        return f;
    }

    /** The photo pixel drawn at a view point, or null where the background shows. */
    private static int[] photoAt(Bitmap frame, int x, int y) {
        int c = frame.getPixel(x, y);
        // Any pixel with exactly this value counts as background. The encoding above would need y
        // of at least 1024 to produce its green, so no photo used here can.
        if (c == 0xFF314055) return null;
        int g = Color.green(c);
        // Reverses the encoding into the photo's {x, y}.
        return new int[]{Color.red(c) | (g & 15) << 8, Color.blue(c) | (g >> 4) << 8};
    }

    /** Sends one touch event with the pointers at the given x, y pairs. */
    private void touch(int action, float... xy) {
        // Pointer ids are 0..n-1 in argument order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * flag picks the shape. DOWN goes at the first pair, MOVE at each later pair, and UP repeats
     * the last pair, so at least one pair is needed.
     */
    private void drag(String shape, float... xy) {
        DrawZoomImageView.flag = shape;
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * Looks for pure red in the 200 x 200 square at l, t; the square must lie inside the bitmap.
     */
    private static boolean redIn(Bitmap b, int l, int t) {
        for (int y = t; y < t + 200; y++) for (int x = l; x < l + 200; x++) if (b.getPixel(x, y) == Color.RED) return true;
        return false;
    }

    @Test
    public void drawsShapesUndoesRedoesRefusesRotateAndExports() {
        int[] counts = new int[2];
        // The listener receives the undo and redo stack sizes after each change.
        view.setDoActionChangeListener((undo, redo) -> { counts[0] = undo; counts[1] = redo; });
        show(400, 400);
        // Rect, oval, free line and cloud line, one in each quarter of the photo.
        drag("__record_rect", 40, 40, 100, 100, 160, 160);
        drag("oval", 240, 40, 360, 160);
        drag("free", 40, 300, 80, 300, 120, 300, 160, 300);
        drag("cloudline", 240, 300, 300, 300, 360, 300);
        assertArrayEquals(new int[]{4, 0}, counts);
        view.undo();
        assertArrayEquals(new int[]{3, 1}, counts);
        view.redo();
        assertArrayEquals(new int[]{4, 0}, counts);

        view.rotate();
        // Rotating while shapes are drawn is refused with a toast; its text is compared as a
        // literal.
        assertEquals("mda26c65288cb5d0c55b872acf71cbd8a", ShadowToast.getTextOfLatestToast());

        // The photo fills the view at scale 1, so view points equal photo points in the export.
        Bitmap out = view.getImageBitmap();
        assertEquals(Color.RED, out.getPixel(40, 100));   // left edge of the rect
        // Photo point 100,100 encodes as rgb(100, 0, 100): inside the rect the photo is not
        // painted over.
        assertEquals(Color.rgb(100, 0, 100), out.getPixel(100, 100));   // photo inside it
        assertEquals(Color.RED, out.getPixel(240, 100));  // left end of the oval
        // For the free line and the cloud line, the only check is that some red lands in their
        // lower quarters.
        assertTrue(redIn(out, 0, 200));
        assertTrue(redIn(out, 200, 200));
    }

    @Test
    public void copiedTextIsDrawnAndWrapsAtTheRightEdge() {
        show(400, 400);
        GraphBean text = new GraphBean(activity);
        text.graType = GraphBean.GraType.GraText;
        text.color = Color.RED;
        text.str = "WWWW";
        text.points.add(new PointF(350, 300));  // 50 px from the right edge: no room to its right
        // Only the copy is added, so the copy must carry the type, colour, text and point.
        view.addGraphBean(text.copy());
        assertTrue(redIn(view.getImageBitmap(), 200, 200));
    }

    @Test
    public void movesAndZoomsWithinBounds() {
        DrawZoomImageView.type = "moveorzoom";
        // 800 x 400 fitted into 400 x 400 is scaled 0.5 to 400 x 200 with its top at y 100. View
        // 200,200 shows photo 400,200, and view y 50 is above the photo.
        Bitmap f = show(800, 400);  // fitted: half size, centred vertically
        assertArrayEquals(new int[]{400, 200}, photoAt(f, 200, 200));
        assertNull(photoAt(f, 200, 50));

        // A photo that fits can't be dragged off centre.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertArrayEquals(new int[]{400, 200}, photoAt(frame(), 200, 200));

        // Spreading two fingers twice as far apart doubles the size about their midpoint.
        int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        touch(second, 150, 200, 250, 200);
        // The gap grows from 100 to 200, so scale goes from 0.5 to 1 and photo point 400,200 stays
        // at view 200,200; view 0,0 then shows photo 200,0.
        touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        assertArrayEquals(new int[]{200, 0}, photoAt(frame(), 0, 0));

        // A drag past the edge stops with the photo's corner at the view's corner.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 300 px drag right would put the photo's left edge at view x 100; it is clamped to 0.
        // At scale 1 the 400 px height has no room to move.
        touch(MotionEvent.ACTION_MOVE, 400, 150);
        touch(MotionEvent.ACTION_UP, 400, 150);
        assertArrayEquals(new int[]{0, 0}, photoAt(frame(), 0, 0));

        // Zoom is capped at ten view widths: 800 photo pixels over 4000 view pixels.
        touch(MotionEvent.ACTION_DOWN, 190, 200);
        touch(second, 190, 200, 210, 200);
        // The gap grows from 20 to 4400, far past the cap. At the cap each photo pixel spans 5
        // view pixels, so 100 view pixels cover 20 photo pixels.
        touch(MotionEvent.ACTION_MOVE, -2000, 200, 2400, 200);
        touch(MotionEvent.ACTION_UP, -2000, 200);
        f = frame();
        assertEquals(20, photoAt(f, 300, 0)[0] - photoAt(f, 200, 0)[0]);

        // A new photo is fitted afresh, not shown with the last one's zoom.
        f = show(400, 400);
        assertArrayEquals(new int[]{0, 0}, photoAt(f, 0, 0));
        assertArrayEquals(new int[]{399, 399}, photoAt(f, 399, 399));
    }

    @Test
    public void textModeAsksForTextAtTheTappedPhotoPoint() {
        // At scale 1 the photo's origin is at view 100,100, so the tap at 150,170 is photo point
        // 50,70.
        show(200, 200);  // centred at 100, 100
        DrawZoomImageView.type = "__record_text";
        touch(MotionEvent.ACTION_DOWN, 150, 170);
        touch(MotionEvent.ACTION_UP, 150, 170);
        assertEquals(50, view.textX);
        assertEquals(70, view.textY);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Text input is requested with request code 1001.
        assertEquals(1001, started.requestCode);
        assertEquals(InputTextActivity.class.getName(), started.intent.getComponent().getClassName());
    }
}
