package com.gardevik.cloudtplus.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardevik.rebarrec.Detection;
import com.gardevik.rebarrec.RebarDetecter;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;

/**
 * TensflowActivity's single-image detector: runs an image file through RebarDetecter and answers
 * the boxes as JSON.
 */
public class TfliteReactNativeModule {

    /** RebarAI's threshold, used for both the confidence and the NMS IoU. */
    private static final float THRESHOLD = 0.5f;

    private final Context context;
    private RebarDetecter rebarDetecter;

    public TfliteReactNativeModule(Context context) {
        this.context = context;
    }

    /**
     * Loads the model at path; encoded 1 means the file is XOR-coded (BaseAIModel undoes it).
     */
    public void loadModelFile(String path, int encoded) {
        // Each load replaces the detector. It must run before detectObjectOnImage, which uses
        // rebarDetecter.
        rebarDetecter = new RebarDetecter(context, path, THRESHOLD, THRESHOLD, encoded == 1);
    }

    /**
     * Detects on the image file at path and answers
     * {"rawResult":{"rebar":[{"id":1,"coordinate":[x, y, w, h, score]}, ...]}} where x, y is a box's
     * left/top and w, h its size, all as fractions of the image. The caller passes "" and 1.0f for
     * the other two arguments; the detector needs neither.
     */
    public JSONObject detectObjectOnImage(String path, String unusedText, float unusedValue)
            throws IOException, JSONException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        List<Detection> detections = rebarDetecter.getDetectionResultsbyMap(context, bitmap);
        // width and height are float so that the divisions below give fractions. Example: x1 200
        // and x2 260 on a 1000-pixel-wide image give x 0.2 and w 0.06.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        JSONArray rebars = new JSONArray();
        for (Detection d : detections) {
            JSONArray coordinate = new JSONArray()
                    .put(d.x1 / width).put(d.y1 / height)
                    .put((d.x2 - d.x1) / width).put((d.y2 - d.y1) / height)
                    .put(d.score);
            // ids are 1-based in the detector's order, since the id is read before the put.
            rebars.put(new JSONObject().put("id", rebars.length() + 1).put("coordinate", coordinate));
        }
        return new JSONObject().put("rawResult", new JSONObject().put("rebar", rebars));
    }

    /**
     * The detector's interpreter, which TensflowActivity closes when it finishes; null when no
     * model was loaded.
     */
    public Interpreter getTfLite() {
        // null also when loadModelFile was never called.
        return rebarDetecter == null ? null : rebarDetecter.getDetInterpreter();
    }
}
