package com.gardevik.cloudtplus.general.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The clipper: crops each photo of "photoUrls" to the centre part of width/height "cropRate" (0
 * keeps the whole photo), writes the crops as JPEG next to the photos ("name.clip.jpg") and
 * answers result code 0x69 with their paths under "photoUrls".
 */
public class ImageClipActivity1 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> photoUrls = getIntent().getStringArrayListExtra("photoUrls");
        // "freeStyleCropEnabled" lets a user reshape the crop frame; with no frame on screen it
        // changes nothing here.
        double cropRate = getIntent().getDoubleExtra("cropRate", 0.0);
        ArrayList<String> clipped = new ArrayList<>();
        for (String url : photoUrls) {
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (cropRate > 0) {
                // Example: 4000×3000 at rate 1.0 gives width 3000 and x offset 500. 3000×4000 at
                // rate 2.0 gives height 1500 and y offset 1250.
                if (width > height * cropRate) {
                    width = (int) Math.round(height * cropRate);
                } else {
                    height = (int) Math.round(width / cropRate);
                }
            }
            // The integer halves centre the crop; an odd leftover pixel goes to the right or
            // bottom.
            Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            String path = url + ".clip.jpg";
            try (FileOutputStream out = new FileOutputStream(path)) {
                crop.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // A path is added only after a successful write, so the list can be shorter than
                // photoUrls.
                clipped.add(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("photoUrls", clipped);
        // The result code is 0x69, not RESULT_OK; callers must match on that value.
        setResult(0x69, data);
        finish();
    }
}
