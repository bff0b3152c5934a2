/*
 * Holds a Mat together with r, left and top, all set once in the constructor and read back only
 * through getters, so one method can return all four values.
 */
package com.gardevik.rebarrec;

import org.opencv.core.Mat;

public class LetterBoxResult {
    private Mat image;
    private double r;
    private int left;
    private int top;

    public LetterBoxResult(Mat image, double r, int left, int top) {
        this.image = image;
        this.r = r;
        this.left = left;
        this.top = top;
    }

    public Mat getImage() {
        return image;
    }

    public double getR() {
        return r;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }
}
