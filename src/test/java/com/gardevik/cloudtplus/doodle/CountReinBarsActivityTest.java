/*
 * Plays the whole counting flow from Dart's countThings call to the finish button. The test acts
 * as the system, starting each activity a screen asks for with launch and handing its result back
 * with answer. The picker gets its photo from a fake media provider, and the detector works on a
 * generated model. The run then checks that there is one ellipse near each painted disc, that the
 * count label reads 3, and that the event channel received five events in order.
 */
package com.gardevik.cloudtplus.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardevik.cloudt.countapp.DartCall;
import com.gardevik.cloudt.countapp.MainActivity;
import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.camera.DrawZoomImageView;
import com.gardevik.cloudtplus.camera.GraphBean;
import com.gardevik.cloudtplus.photopicker.PhotoPickerActivityTest;
import com.gardevik.rebarrec.TinyRebarModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CountReinBarsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Dart asks to count; the screen picks a photo with three discs through the picker, counts
     * it through TensflowActivity, marks three rebars, and Dart hears the events and the AI result.
     */
    @Test
    public void countsThePickedPhotoAndReportsToDart() throws Exception {
        int[][] discs = {{130, 120}, {400, 120}, {265, 360}};
        File photo = TinyRebarModel.writeDiscs(tmp.newFile("p.jpg"), 640, 480, 27, discs);
        // ROWS is static and shared with the picker tests, so it is cleared first; otherwise rows
        // left from another test would appear in the grid.
        PhotoPickerActivityTest.MediaProvider.ROWS.clear();
        PhotoPickerActivityTest.MediaProvider.ROWS.add(new Object[]{1, photo.getPath(), "2024-05-02 10:00:00", "image/jpeg"});
        Robolectric.setupContentProvider(PhotoPickerActivityTest.MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity main = DartCall.start();
        List<Object> events = new ArrayList<>();
        // Listening starts before countThings, so the first event, from the album button, is not
        // missed.
        main.getFlutterEngine().getDartExecutor().listen("countapp.flutter.io/event_channel", events::add);
        DartCall.on(main, "flutter_native", "countThings", DartCall.map("modelPath",
                TinyRebarModel.write(tmp.newFile("m.tflite")).getPath(), "baseUrl", "http://127.0.0.1:9001/",
                "token", "t", "user", "tester", "type", "rebar"));
        // countThings leaves a start-for-result request on MainActivity, and launch carries it out
        // to get the counting screen.
        CountReinBarsActivity screen = (CountReinBarsActivity) launch(main);

        screen.findViewById(R.id.btn_album).performClick();
        Activity picker = launch(screen);
        // With one photo row, the photo is child 1 of the grid. The wait therefore needs more than
        // one child, and keeps pumping the looper until the grid has filled.
        waitFor(() -> picker.findViewById(R.id.rv_photos) != null
                && ((RecyclerView) picker.findViewById(R.id.rv_photos)).getChildCount() > 1);
        ((RecyclerView) picker.findViewById(R.id.rv_photos)).getChildAt(1).findViewById(R.id.v_selected).performClick();
        // answer waits for the picker to finish and then delivers its result to the screen, which
        // makes the picked photo the one to count.
        answer(screen, picker);

        screen.findViewById(R.id.btn_count).performClick();
        Activity detector = launch(screen);
        // The rawResult string is kept so it can be compared with the fourth event, which must
        // equal it exactly.
        String rawResult = answer(screen, detector).getStringExtra("rawResult");

        DrawZoomImageView drawView = screen.findViewById(R.id.draw_view);
        assertEquals(discs.length, drawView.mUndoGraeleArray.size());
        for (int[] disc : discs) {
            boolean marked = false;
            for (GraphBean ellipse : drawView.mUndoGraeleArray) {
                PointF a = ellipse.points.get(0);
                PointF b = ellipse.points.get(1);
                // An ellipse's two points span its box, so their mean is its centre. For example,
                // points (105,95) and (155,145) give a centre of (130,120), which marks the first
                // disc because both distances are under 25 px.
                marked |= ellipse.graType == GraphBean.GraType.GraEllipse
                        && Math.abs((a.x + b.x) / 2 - disc[0]) < 25 && Math.abs((a.y + b.y) / 2 - disc[1]) < 25;
            }
            assertTrue("disc at " + disc[0] + "," + disc[1], marked);
        }
        assertEquals("3", ((TextView) screen.findViewById(R.id.txt_count)).getText().toString());

        screen.findViewById(R.id.btn_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // album, pick, count, the AI result, finish
        assertEquals(5, events.size());
        assertEquals("action_album", ((Map<?, ?>) events.get(0)).get("action"));
        assertEquals("11911", ((Map<?, ?>) events.get(1)).get("fncode"));
        // query is JSON text, and the user "tester" passed to countThings must appear in it as
        // userName_sg.
        assertTrue(((String) ((Map<?, ?>) events.get(1)).get("query")).contains("\"userName_sg\":\"tester\""));
        assertEquals("action_count", ((Map<?, ?>) events.get(2)).get("action"));
        assertEquals(rawResult, events.get(3));
        assertEquals("action_complete", ((Map<?, ?>) events.get(4)).get("action"));
    }

    /** Carries out the activity start the caller asked for, as the system would. */
    private static Activity launch(Activity caller) throws ClassNotFoundException {
        // Each call takes the next recorded start. If nothing was started this returns null, and
        // the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Building from the recorded intent passes its extras to the new activity, and setup runs
        // the activity through to resumed.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Waits for the started activity to finish and hands its result back to the caller. */
    private static Intent answer(Activity caller, Activity started) throws Exception {
        waitFor(started::isFinishing);
        ShadowActivity shadow = shadowOf(started);
        // receiveResult finds the request code from the intent the caller started, so the caller's
        // onActivityResult sees the code it used.
        shadowOf(caller).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        return shadow.getResultIntent();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 3000 rounds of idling plus a 10 ms sleep, roughly 30 s, before the
        // final assertion fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
