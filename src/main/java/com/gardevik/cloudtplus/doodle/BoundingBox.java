package com.gardevik.cloudtplus.doodle;

/**
 * A detected box in image pixels: left, top, width, height and score. Sorting puts the highest
 * score first; isSuppressed marks a box the area filter or NMS dropped.
 */
public class BoundingBox implements Comparable<BoundingBox> {
    private final double x;
    private final double y;
    private final double w;
    private final double h;
    private final double score;
    /**
     * Starts false; the filter or NMS sets it.
     */
    public boolean isSuppressed;

    /**
     * left/top is the top-left corner, not the centre.
     */
    public BoundingBox(double left, double top, double w, double h, double score) {
        this.x = left;
        this.y = top;
        this.w = w;
        this.h = h;
        this.score = score;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public double getScore() {
        return score;
    }

    public double getArea() {
        return w * h;
    }

    @Override
    public int compareTo(BoundingBox other) {
        // The arguments are swapped so that sorting is descending. Example: scores 0.9 and 0.6 put
        // the 0.9 box first.
        return Double.compare(other.score, score);
    }
}
