/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor: the shape of one of the
 * interpreter's input or output tensors.
 */
package org.tensorflow.lite;

/**
 * Holds only the shape, unlike TensorFlow Lite's Tensor.
 */
public final class Tensor {

    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape;
    }
}
