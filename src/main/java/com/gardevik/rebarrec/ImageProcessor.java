/*
 * Reads a whole asset into memory in 1 KB chunks, decodes the bytes with OpenCV into a
 * three-channel colour Mat, and returns a clone of it. The asset stream is closed in finally even
 * when a read fails.
 */
package com.gardevik.rebarrec;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageProcessor {

    public static Mat ConvertImage2Mat(Context context, String imageName) throws IOException {
        InputStream imgStream = context.getAssets().open(imageName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = imgStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            imgStream.close();
        }
        byte[] imgContent = bos.toByteArray();
        MatOfByte imgMob = new MatOfByte(imgContent);
        Mat mat = Imgcodecs.imdecode(imgMob, Imgcodecs.IMREAD_COLOR);
        return mat.clone();
    }
}
