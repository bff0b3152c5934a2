/*
 * Starts MainActivity under Robolectric and checks it through its channels. Unknown methods answer
 * notImplemented. The "update_album" call broadcasts a media scan, and "countThings" sets
 * CloudTPlusConfig and starts CountReinBarsActivity for a result. CommonPlugin's static reports
 * reach only a Dart listener on the event channel of the host that registered it.
 */
package com.gardevik.cloudt.countapp;

import static com.gardevik.cloudt.countapp.DartCall.lastLog;
import static com.gardevik.cloudt.countapp.DartCall.map;
import static com.gardevik.cloudt.countapp.DartCall.on;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.gardevik.cloudtplus.CloudTPlusConfig;
import com.gardevik.cloudtplus.doodle.CountReinBarsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** App start: every method channel answers once the host is up. */
    @Test
    public void startRegistersChannelsAndAddsFilesToTheAlbum() {
        MainActivity activity = DartCall.start();
        // An unknown method on a registered channel answers notImplemented rather than staying
        // silent.
        assertEquals("notImplemented", on(activity, "flutter_native", "other", null).reply);
        assertEquals("success:Android " + Build.VERSION.RELEASE,
                on(activity, "gf_share", "getPlatformVersion", null).reply);
        // The WeChat check answers true here.
        assertEquals("success:true", on(activity, "gf_share", "isWXAppInstalled", null).reply);
        assertEquals("notImplemented", on(activity, "update_album", "other", null).reply);

        // The file is never written, so the album update depends only on the path.
        File photo = new File(activity.getFilesDir(), "count.jpg");
        assertEquals("success:null", on(activity, "update_album", "updateAlbum", photo.getPath()).reply);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast is sent, and it carries the file's URI.
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(photo), broadcasts.get(0).getData());
    }

    /** Dart asks to count; the counting screen's result then reaches the share SDK. */
    @Test
    public void countThingsConfiguresAndStartsCounting() {
        MainActivity activity = DartCall.start();
        HashMap<String, Object> args = map("modelPath", "/data/ai/rebar.tflite",
                "baseUrl", "http://127.0.0.1:9001/", "token", "tk", "user", "u7", "type", "rebar");
        assertEquals("success:null", on(activity, "flutter_native", "countThings", args).reply);
        // countThings copies the model path, host and token into CloudTPlusConfig's static fields.
        assertEquals("/data/ai/rebar.tflite", CloudTPlusConfig.AI_MODEL_PATH);
        assertEquals("http://127.0.0.1:9001/", CloudTPlusConfig.COUNT_HOST);
        assertEquals("tk", CloudTPlusConfig.TOKEN);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The same request code 552 appears later in the forwarded result's log line.
        assertEquals(552, started.requestCode);
        assertEquals(CountReinBarsActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle extras = started.intent.getExtras();
        assertEquals("u7", extras.getString("user"));
        // These extras are fixed values that do not come from the Dart arguments.
        assertEquals("countVersion", extras.getString("resourceVersion"));
        assertEquals("rebar", extras.getString("template"));
        assertEquals("getTenantIdAndAppId()", extras.getString("tenantAppId"));
        assertEquals("noResult", extras.getString("noResult"));
        assertEquals("", extras.getString("trackInfo"));

        // Delivering the result checks that it is handed on to the share SDK with its request code
        // and result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("onActivityResult 552 " + Activity.RESULT_OK, lastLog("UMShareAPI"));
    }

    /** Reports reach a listening Dart; once that host is gone, a new one without a listener sends nothing. */
    @Test
    public void reportsReachOnlyAListeningDart() {
        // The controller is kept so this host can be destroyed later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> events = new ArrayList<>();
        first.get().getFlutterEngine().getDartExecutor().listen("countapp.flutter.io/event_channel", events::add);
        HashMap<String, Object> track = map("event", "count");
        CommonPlugin.reportTrackInfo(track);
        CommonPlugin.reportAiResult("{\"count\":3}");
        // Both report kinds reach the listener in the order they were sent.
        assertEquals(List.of(track, "{\"count\":3}"), events);

        // After the first host is destroyed and a second one starts with no listener, the new
        // reports are not added, so the count stays at 2.
        first.destroy();
        DartCall.start();
        CommonPlugin.reportTrackInfo(track);
        CommonPlugin.reportAiResult("{\"count\":4}");
        assertEquals(2, events.size());
    }
}
