/*
 * Runs a pick-then-count flow over one photo. Picking a photo stores its path, decodes it into the
 * zoomable view and clears earlier marks. Counting requires that path and hands it, with the
 * template extra, to the detector activity. The returned JSON is drawn as red ellipses with a
 * count and forwarded unchanged to CommonPlugin. Every button tap and the back press first reports
 * its tracking event through report.
 */
package com.gardevik.cloudtplus.doodle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevik.cloudt.countapp.CommonPlugin;
import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.CloudTPlusConfig;
import com.gardevik.cloudtplus.camera.DrawZoomImageView;
import com.gardevik.cloudtplus.camera.GraphBean;
import com.gardevik.cloudtplus.models.cloudt.CountThinsTrackInfo;
import com.gardevik.cloudtplus.photopicker.PhotoPickerActivity;
import com.gardevik.cloudtplus.service.GardevikIO;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钢筋点根页面: picks a photo from the album, counts its rebars through TensflowActivity, marks each
 * rebar with an ellipse and reports the AI result and the tracking events to Flutter.
 */
public class CountReinBarsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int PICK_PHOTO_REQUEST_CODE = 1;

    /**
     * Used both to read the trackInfo extra and to turn tracking events into maps in report.
     */
    private final Gson gson = new Gson();
    private CountThinsTrackInfo trackInfo;
    private String template;
    private String photoPath;
    private Bitmap photo;

    private DrawZoomImageView drawView;
    private TextView txtCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_rein_bars);
        template = getIntent().getStringExtra("template");
        String trackJson = getIntent().getStringExtra("trackInfo");
        // A missing or empty trackInfo extra gives a default tracker; the "user" extra fills
        // userName only when the JSON left it empty.
        trackInfo = TextUtils.isEmpty(trackJson) ? new CountThinsTrackInfo()
                : gson.fromJson(trackJson, CountThinsTrackInfo.class);
        if (TextUtils.isEmpty(trackInfo.userName)) {
            trackInfo.userName = getIntent().getStringExtra("user");
        }

        drawView = findViewById(R.id.draw_view);
        txtCount = findViewById(R.id.txt_count);
        //照片可移动缩放
        DrawZoomImageView.type = "moveorzoom";
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_count).setOnClickListener(this);
        findViewById(R.id.btn_finish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_album) {
            report(trackInfo.getAlbumPhotoTrackInfo());
            // The picker saves into a temp folder under app-private storage; mkdirs leaves an
            // existing folder as it is.
            File saveDir = new File(getFilesDir(), CloudTPlusConfig.TEMP_PATH);
            saveDir.mkdirs();
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("BROWSE_MODE", "SELECT");
            intent.putExtra("PHOTO_ALBUM", true);
            intent.putExtra("MAX_COUNT", 1);
            intent.putExtra("SAVE_PATH", saveDir.getAbsolutePath());
            startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
        } else if (id == R.id.btn_count) {
            // The tap is reported even when no photo has been picked yet, then ignored.
            report(trackInfo.getCountBtnTrackInfo());
            if (photoPath == null) {
                return;
            }
            Intent intent = new Intent(this, TensflowActivity.class);
            intent.putExtra("imageDataUrl", photoPath);
            intent.putExtra("template", template);
            startActivityForResult(intent, CloudTPlusConfig.REBAR_REQUEST_CODE);
        } else if (id == R.id.btn_finish) {
            report(trackInfo.getFinishBtnTrackInfo());
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or data-less result from either request is dropped without changing the
        // screen.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            report(trackInfo.getPickPhotoTrackInfo());
            // The picker was limited to one photo, so only the first path is used.
            photoPath = data.getStringArrayListExtra("SELECTED_PHOTOS").get(0);
            photo = BitmapFactory.decodeFile(photoPath);
            // Old ellipses would belong to the previous photo, so they are cleared along with the
            // count.
            drawView.mUndoGraeleArray.clear();
            drawView.setImageBitmap(photo);
            txtCount.setText("");
        } else if (requestCode == CloudTPlusConfig.REBAR_REQUEST_CODE) {
            String rawResult = data.getStringExtra("rawResult");
            try {
                // Expects {"rawResult":{"rebar":[...]}}; a malformed result is only logged, and
                // the raw text is still reported below.
                showRebars(new JSONObject(rawResult).getJSONObject("rawResult").getJSONArray("rebar"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonPlugin.reportAiResult(rawResult);
        }
    }

    /**
     * Marks each rebar with an ellipse; coordinates are [x, y, w, h, score] as fractions of the
     * photo.
     */
    private void showRebars(JSONArray rebars) throws JSONException {
        // Clearing first keeps repeated counts from stacking ellipses.
        drawView.mUndoGraeleArray.clear();
        for (int i = 0; i < rebars.length(); i++) {
            JSONArray c = rebars.getJSONObject(i).getJSONArray("coordinate");
            // Fractions scale to pixels; e.g. [0.1, 0.2, 0.05, 0.04] on a 1000×800 photo gives
            // corners (100, 160) and (150, 192). The score is not used.
            float left = (float) c.getDouble(0) * photo.getWidth();
            float top = (float) c.getDouble(1) * photo.getHeight();
            GraphBean ellipse = new GraphBean(this);
            ellipse.graType = GraphBean.GraType.GraEllipse;
            ellipse.color = Color.RED;
            ellipse.points.add(new PointF(left, top));
            ellipse.points.add(new PointF(left + (float) c.getDouble(2) * photo.getWidth(),
                    top + (float) c.getDouble(3) * photo.getHeight()));
            drawView.addGraphBean(ellipse);
        }
        // The count shown is the number of entries, one per ellipse.
        txtCount.setText(String.valueOf(rebars.length()));
    }

    @Override
    public void onBackPressed() {
        report(trackInfo.getBackTrackInfo());
        super.onBackPressed();
    }

    private void report(GardevikIO.TrackInfo info) {
        // The JSON round trip turns the event object into a Map of its serialized fields, with
        // numbers read back as Double.
        CommonPlugin.reportTrackInfo(gson.fromJson(gson.toJson(info), Map.class));
    }
}
