package com.gardevik.cloudt.countapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example runner, not a test (surefire's default names leave it out): starts MainActivity under
 * Robolectric as the host, plays the Dart side once through the Flutter stand-in and prints what
 * came back and which activity was started. The model path comes from -DmodelPath (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // DartCall.start() gives the MainActivity that hosts the engine; every later call goes
        // through that activity.
        MainActivity activity = DartCall.start();
        System.out.println("gf_share getPlatformVersion -> "
                + DartCall.on(activity, "gf_share", "getPlatformVersion", null).reply);
        // With -DmodelPath unset the model path is sent empty; the other arguments are fixed local
        // values.
        System.out.println("flutter_native countThings -> " + DartCall.on(activity, "flutter_native", "countThings",
                DartCall.map("modelPath", System.getProperty("modelPath", ""), "baseUrl", "http://127.0.0.1:9001/",
                        "token", "local", "user", "demo", "type", "rebar")).reply);
        // countThings answers by starting a screen for a result; this reads the start request
        // Robolectric recorded, and throws if none was made.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        System.out.println("started " + intent.getComponent().getClassName() + " for request "
                + started.requestCode + " with extras " + intent.getExtras());
    }
}
