/*
 * Turns raw YOLO-style output rows into pixel boxes and removes overlaps with greedy suppression.
 * process filters rows by score, suppresses by IoU in letterbox space, then undoes the letterbox
 * scale and padding in place. applyNMS_new is the variant for merging boxes from several sources,
 * and it can measure overlap as intersection over union or over the smaller area. Every method
 * that suppresses first sorts the list it is given in place.
 */
package com.gardevik.rebarrec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state, so one instance can be reused for any number of images.
 */
public class YOLOv11PostProcessor {

    /**
     * scaleValue, padLeft and padTop must match the letterbox that produced the model input, or
     * restored boxes land in the wrong place.
     */
    public List<Detection> process(int demo_size,
                                    float[][][] output,
                                    float scaleValue,
                                    float padLeft,
                                    float padTop,
                                    float confThresh,
                                    float iouThresh) {
        List<Detection> detections = filterDetections(demo_size, output, confThresh);
        // Suppression runs before restoring. The restore is a uniform scale and shift, so IoU
        // comes out the same in either space.
        List<Detection> restoredDetections = applyNMS(detections, iouThresh);
        restoreCoordinates(restoredDetections, scaleValue, padLeft, padTop);
        return restoredDetections;
    }

    /**
     * Only batch 0 is read. Every kept box gets class index 0, whatever else the row holds.
     */
    private List<Detection> filterDetections(int demo_size, float[][][] output, float confidenceThreshold) {
        List<Detection> detections = new ArrayList<>();

        // 每个候选框依次为归一化的 x_center, y_center, width, height 以及 object_score

        for (int i = 0; i < output[0].length; i++) {
            // Normalized values times the square input side give letterbox pixels. For example,
            // 0.5 × 640 = 320.
            float xCenter = output[0][i][0]*demo_size;
            float yCenter = output[0][i][1]*demo_size;
            float width = output[0][i][2]*demo_size;
            float height = output[0][i][3]*demo_size;
            float score = output[0][i][4];

            // The comparison is inclusive, so a score exactly at the threshold is kept.
            if (score >= confidenceThreshold) {
                float[] xyxy = xywh2xyxy(xCenter, yCenter, width, height);
                detections.add(new Detection(xyxy[0], xyxy[1], xyxy[2], xyxy[3], score, 0));
            }
        }
        return detections;
    }

    /**
     * Greedy non-maximum suppression: the highest remaining box is kept and every later box
     * overlapping it by IoU above the threshold is dropped. The comparison is strict, and the loop
     * is O(n²) in the number of boxes.
     */
    public List<Detection> applyNMS(List<Detection> detections, float iouThreshold) {
        // 按置信度从高到低排序
        Collections.sort(detections, (d1, d2) -> Float.compare(d2.score, d1.score));

        // Sorting mutates the caller's list. finalDetections holds the same Detection objects, in
        // descending score order.
        List<Detection> finalDetections = new ArrayList<>();
        // Marks boxes already removed, so a suppressed box can never suppress another one.
        boolean[] suppressed = new boolean[detections.size()];

        for (int i = 0; i < detections.size(); i++) {
            if (suppressed[i]) continue;

            Detection currentDetection = detections.get(i);
            finalDetections.add(currentDetection);

            for (int j = i + 1; j < detections.size(); j++) {
                if (suppressed[j]) continue;

                Detection otherDetection = detections.get(j);
                if (calculateIOU(currentDetection, otherDetection) > iouThreshold) {
                    suppressed[j] = true;
                }
            }
        }

        return finalDetections;
    }
    /**
     * Works like applyNMS, but the overlap measure is chosen by name.
     */
    public List<Detection> applyNMS_new(List<Detection> detections, String metricType, float threshold) {
        // 按置信度从高到低排序
        Collections.sort(detections, (d1, d2) -> Float.compare(d2.score, d1.score));

        List<Detection> finalDetections = new ArrayList<>();
        boolean[] suppressed = new boolean[detections.size()];

        for (int i = 0; i < detections.size(); i++) {
            if (suppressed[i]) continue;

            Detection currentDetection = detections.get(i);
            finalDetections.add(currentDetection);

            for (int j = i + 1; j < detections.size(); j++) {
                if (suppressed[j]) continue;

                Detection otherDetection = detections.get(j);
                float overlapMetric;
                // The metric name is matched exactly and is case-sensitive.
                if ("IOU".equals(metricType)) {
                    overlapMetric = calculateIOU(currentDetection, otherDetection);
                } else if ("IOS".equals(metricType)) {
                    overlapMetric = calculateIOS(currentDetection, otherDetection);
                } else {
                    // Any name other than "IOU" or "IOS" falls back to IoU, including null.
                    overlapMetric = calculateIOU(currentDetection, otherDetection); // 默认使用 IOU
                }

                // A box that a higher-scoring box has already suppressed is never compared again,
                // so it cannot remove others.
                if (overlapMetric > threshold) {
                    suppressed[j] = true;
                }
            }
        }

        return finalDetections;
    }

    /**
     * Intersection divided by the smaller box's area, giving 1.0 when one box lies wholly inside
     * the other.
     */
    public float calculateIOS(Detection d1, Detection d2) {
        float x1 = Math.max(d1.x1, d2.x1);
        float y1 = Math.max(d1.y1, d2.y1);
        float x2 = Math.min(d1.x2, d2.x2);
        float y2 = Math.min(d1.y2, d2.y2);

        float intersectionArea = Math.max(0, x2 - x1) * Math.max(0, y2 - y1);
        float area1 = (d1.x2 - d1.x1) * (d1.y2 - d1.y1);
        float area2 = (d2.x2 - d2.x1) * (d2.y2 - d2.y1);

        // There is no epsilon here. A zero-area box gives 0/0 = NaN, and since NaN > threshold is
        // false, such a box is never suppressed by this measure.
        return intersectionArea / Math.min(area1, area2); // 计算 IoS
    }

    public float calculateIOU(Detection d1, Detection d2) {
        float x1 = Math.max(d1.x1, d2.x1);
        float y1 = Math.max(d1.y1, d2.y1);
        float x2 = Math.min(d1.x2, d2.x2);
        float y2 = Math.min(d1.y2, d2.y2);

        float intersectionArea = Math.max(0, x2 - x1) * Math.max(0, y2 - y1);
        float area1 = (d1.x2 - d1.x1) * (d1.y2 - d1.y1);
        float area2 = (d2.x2 - d2.x1) * (d2.y2 - d2.y1);
        float unionArea = area1 + area2 - intersectionArea;

        // The 1e-6f keeps two zero-area boxes at 0 rather than NaN.
        return intersectionArea / (unionArea + 1e-6f);
    }

    /**
     * Mutates the boxes in place. For example, with padTop 80 and scale 0.64, a y1 of 100 becomes
     * (100 - 80) / 0.64 = 31.25.
     */
    private void restoreCoordinates(List<Detection> detections, float scaleValue, float padLeft, float padTop) {
        for (Detection det : detections) {
            det.x1 = (det.x1 - padLeft) / scaleValue;
            det.x2 = (det.x2 - padLeft) / scaleValue;
            det.y1 = (det.y1 - padTop) / scaleValue;
            det.y2 = (det.y2 - padTop) / scaleValue;
        }
    }

    /**
     * Converts a center and size to corners. For example, center 320 with width 100 gives x from
     * 270 to 370.
     */
    private float[] xywh2xyxy(float xCenter, float yCenter, float width, float height) {
        return new float[]{
                xCenter - width / 2,
                yCenter - height / 2,
                xCenter + width / 2,
                yCenter + height / 2
        };
    }
}
