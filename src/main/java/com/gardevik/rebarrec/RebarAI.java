/*
 * Finds rebar in a bitmap by running one detector over overlapping tiles and, optionally, the
 * whole image. recRebar calls sliceAndDetect, which crops each tile and passes it to
 * RebarDetecter, whose boxes come back in that tile's own pixel space. Each SliceData keeps those
 * boxes together with the tile's top-left offset. convertToGlobalCoordinates adds the offset back,
 * and a single intersection-over-smaller-area suppression merges the duplicates that overlapping
 * tiles produce. The metric helpers score detections against GroundTruth boxes by greedy IoU
 * matching, and they do not touch the detector.
 */
package com.gardevik.rebarrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RebarAI {
    private static final String TAG = "RebarAI";
    private RebarDetecter rebarDetecter;
    private YOLOv11PostProcessor processor = new YOLOv11PostProcessor();
    /**
     * 0.5 is used both for the detector's two thresholds and as the minimum IoU that counts a
     * match as a true positive in calculateMetrics.
     */
    private static final float IOU_THRESHOLD = 0.5f;

    public RebarAI(Context context, String modelPath, boolean useGpu) {
        // The same 0.5 is passed as the confidence threshold and as the per-tile IoU suppression
        // threshold, so a raw candidate below a score of 0.5 never leaves the detector.
        rebarDetecter = new RebarDetecter(context,
                modelPath,
                IOU_THRESHOLD, IOU_THRESHOLD, useGpu);
    }

    /**
     * Runs 4 tiles per row plus one full-image pass, shifts every box into full-image pixels, then
     * removes duplicates. The returned boxes are new Detection objects, not the detector's own.
     */
    public List<Detection> recRebar(Context context, Bitmap inputImage) throws IOException {
        List<SliceData> sliceResults = sliceAndDetect(context,
                inputImage,
                4,
                true                  // 是否进行全图检测
        );

        List<Detection> globalDetections = new ArrayList<>();
        for (SliceData sliceData : sliceResults) {
            globalDetections.addAll(convertToGlobalCoordinates(sliceData));
        }

        // Intersection over the smaller box is used because a tile often cuts a bar, leaving a
        // partial box inside a full one. For example, A = (0,0,100,100) scoring 0.9 and B =
        // (50,0,100,100) scoring 0.8 give IoU 0.5, which would not be suppressed under "> 0.5",
        // but IoS 5000/5000 = 1.0, so B is dropped.
        return processor.applyNMS_new(globalDetections, "IOS", 0.5f);
    }

    // 切图（推理） //
    //-------------------------------------------------------------------------------------------------------
    public List<SliceData> sliceAndDetect(Context context,
                                          Bitmap bitmap,
                                          int numPerRow,
                                          boolean globalDet) throws IOException {

        List<SliceData> results = new ArrayList<>();
        // Each entry is read below as left, top, right, bottom in source pixels.
        // Bitmap.createBitmap throws IllegalArgumentException if a box reaches past the bitmap.
        List<List<Integer>> sliceBboxes = ImageSlicer.getSliceBboxesNew(bitmap.getHeight(), bitmap.getWidth(), numPerRow, 0.3f, 0.3f);

        // 遍历每个切片
        for (List<Integer> bbox : sliceBboxes) {
            // right and bottom are exclusive ends, because the crop width is right - left.
            int left = bbox.get(0);
            int top = bbox.get(1);
            int right = bbox.get(2);
            int bottom = bbox.get(3);

            // 裁剪当前切片
            Bitmap sliceBitmap = Bitmap.createBitmap(
                    bitmap,
                    left, top,
                    right - left, bottom - top
            );

            // 进行目标检测
            List<Detection> detections = rebarDetecter.getDetectionResultsbyMap(context, sliceBitmap);
            // The tile's left/top are kept so its boxes, which are relative to the crop, can be
            // shifted back later.
            results.add(new SliceData(detections, left, top));
        }

        // 全图检测（可选）
        if (globalDet) {
            // The whole image goes through the same detector, which letterboxes it itself. Offset
            // (0, 0) leaves these boxes unchanged during conversion, and they then compete with
            // the tile boxes in the final suppression.
            List<Detection> globalDetections = rebarDetecter.getDetectionResultsbyMap(context, bitmap);
            drawDetections(bitmap, globalDetections);
            results.add(new SliceData(globalDetections, 0, 0));
        }

        return results;
    }

    // 坐标转换方法
    private List<Detection> convertToGlobalCoordinates(SliceData sliceData) {
        // Builds new Detection objects, so the per-tile lists stay in tile coordinates. For
        // example, a tile at (480, 270) with x1 = 10 and y1 = 5 gives 490 and 275. Score and class
        // are carried over unchanged.
        List<Detection> globalDetections = new ArrayList<>();
        for (Detection det : sliceData.detections) {
            float cx1 = det.x1 + sliceData.sliceX;
            float cy1 = det.y1 + sliceData.sliceY;
            float cx2 = det.x2 + sliceData.sliceX;
            float cy2 = det.y2 + sliceData.sliceY;
            globalDetections.add(new Detection(cx1, cy1, cx2, cy2, det.score, det.classIndex));
        }
        return globalDetections;
    }

    // 包含边界框的切片数据类
    public static class SliceData {
        /**
         * Boxes in the tile's own pixel space, as returned by the detector.
         */
        public final List<Detection> detections;
        public final int sliceX;  // 切片左上角X坐标
        public final int sliceY;  // 切片左上角Y坐标

        public SliceData(List<Detection> detections, int sliceX, int sliceY) {
            this.detections = detections;
            this.sliceX = sliceX;
            this.sliceY = sliceY;
        }
    }

    // 绘制检测结果
    public Bitmap drawDetections(Bitmap original, List<Detection> detections) {
        // The copy is mutable so the canvas can draw on it, and the caller's bitmap is left
        // untouched. Boxes must already be in that bitmap's pixel coordinates.
        Bitmap resultBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);

        // 创建画笔
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(Color.RED);

        // 创建文字画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 绘制每个检测框
        for (Detection det : detections) {
            // 绘制矩形框
            RectF rect = new RectF(det.x1, det.y1, det.x2, det.y2);
            canvas.drawRect(rect, paint);
        }

        return resultBitmap;
    }

    // 保存图像到外置存储
    private void saveBitmapToStorage(Context context, Bitmap bitmap) {
        // Writes a PNG named with the local time to the shared Pictures directory. A write failure
        // is logged and reported in a toast instead of being thrown, so the caller gets no signal.
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String fileName = "AIOT_Detection_" + timeStamp + ".png";

        File file = new File(picturesDir, fileName);

        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d(TAG, "图片已保存至: " + file.getAbsolutePath());
            Toast.makeText(context, "图片已保存至: " + picturesDir + "/" + fileName,
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(TAG, "保存图片失败", e);
            Toast.makeText(context, "保存失败: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A labelled box in the same x1/y1/x2/y2 pixel convention as Detection, used only for scoring.
     */
    private static class GroundTruth {
        float x1, y1, x2, y2;
        int classIndex;

        public GroundTruth(float x1, float y1, float x2, float y2, int classIndex) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.classIndex = classIndex;
        }
    }
    /**
     * Greedy, order-dependent matching. Detections are taken in list order, not by score, and each
     * one claims the highest-IoU unmatched ground truth of the same class. With no detections
     * every ground truth is an FN, and with no ground truth every detection is an FP.
     */
    private static int[] calculateMetrics(List<Detection> detections, List<GroundTruth> groundTruth) {
        int TP = 0; // 预测为正例且实际为正例
        int FP = 0; // 预测为正例但实际为负例
        int FN = 0; // 真值预测为负例但实际上为正例
        Set<Integer> matchedGroundTruth = new HashSet<>();

        for (Detection detection : detections) {
            int bestGroundTruthIndex = -1;
            double bestIoU = 0.0;

            // Already-claimed ground truths are skipped, so one ground truth never yields two TPs.
            // A duplicate detection of the same bar becomes an FP.
            for (int i = 0; i < groundTruth.size(); i++) {
                if (matchedGroundTruth.contains(i)) {
                    continue; // 如果该 Ground Truth 已经被匹配，则跳过
                }
                GroundTruth gt = groundTruth.get(i);
                double iou = calculateIoU(detection, gt);
                // Strict ">" against a start of 0.0 means a candidate needs positive overlap, and
                // on equal IoU the earlier index wins.
                if (iou > bestIoU && detection.classIndex == gt.classIndex) {
                    bestIoU = iou;
                    bestGroundTruthIndex = i;
                }
            }

            // If nothing overlapped, bestIoU stays 0.0 and falls below 0.5, so the -1 index is
            // never added to the set.
            if (bestIoU >= IOU_THRESHOLD) {
                TP++;
                matchedGroundTruth.add(bestGroundTruthIndex);
            } else {
                FP++;
            }
        }

        // Ground truths left unclaimed by any detection are the misses.
        FN = groundTruth.size() - matchedGroundTruth.size();

        return new int[]{TP, FP, FN};
    }

    /**
     * Assumes x2 >= x1 and y2 >= y1 for both boxes, otherwise the areas go negative.
     */
    private static double calculateIoU(Detection d1, GroundTruth d2) {
        float left = Math.max(d1.x1, d2.x1);
        float top = Math.max(d1.y1, d2.y1);
        float right = Math.min(d1.x2, d2.x2);
        float bottom = Math.min(d1.y2, d2.y2);
        // Clamping each side to 0 makes the intersection 0 for disjoint boxes instead of a product
        // of negatives.
        float intersectionArea = Math.max(right - left, 0) * Math.max(bottom - top, 0);

        float area1 = (d1.x2 - d1.x1) * (d1.y2 - d1.y1);
        float area2 = (d2.x2 - d2.x1) * (d2.y2 - d2.y1);
        float unionArea = area1 + area2 - intersectionArea;

        // The 1e-6 keeps two zero-area boxes at 0 instead of NaN. For example, boxes of area 100
        // each sharing 50 give 50 / 150 ≈ 0.333.
        return intersectionArea / (unionArea + 1e-6);
    }

}
