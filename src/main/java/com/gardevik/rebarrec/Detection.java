package com.gardevik.rebarrec;

/**
 * One detected box in pixels: corners (x1, y1) top-left and (x2, y2) bottom-right, its score and
 * class. The post-processor moves the corners in place.
 */
public class Detection {
    /**
     * Width is x2 - x1 and height y2 - y1: (10, 20) to (50, 80) is 40 by 60 pixels.
     */
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float score;
    public int classIndex;

    public Detection(float x1, float y1, float x2, float y2, float score, int classIndex) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.score = score;
        this.classIndex = classIndex;
    }
}
