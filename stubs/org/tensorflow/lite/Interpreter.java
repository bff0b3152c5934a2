/*
 * Stand-in for TensorFlow Lite's Java org.tensorflow.lite.Interpreter, whose Android natives do
 * not load on a desktop JVM: it hands the model on to the TensorFlow Lite C++ interpreter of
 * org.bytedeco:tensorflow-lite and runs it for real, with one float input and one float output.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteIntArray;

public final class Interpreter {

    public static class Options {

        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    /** The model bytes; the C++ model reads them in place, so they live as long as it does. */
    private final BytePointer modelBytes;
    private final FlatBufferModel model;
    private final BuiltinOpResolver resolver;
    private final org.bytedeco.tensorflowlite.Interpreter interpreter;

    /**
     * Builds the interpreter on the whole of a direct buffer holding a .tflite model, whatever its
     * position.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        byte[] bytes = new byte[byteBuffer.capacity()];
        ((ByteBuffer) byteBuffer.duplicate().clear()).get(bytes);
        modelBytes = new BytePointer(bytes);
        model = FlatBufferModel.BuildFromBuffer(modelBytes, bytes.length);
        if (model == null || model.isNull()) {
            modelBytes.close();
            throw new IllegalArgumentException("Not a valid TensorFlow Lite model");
        }
        resolver = new BuiltinOpResolver();
        InterpreterBuilder builder = new InterpreterBuilder(model, resolver);
        builder.SetNumThreads(options.numThreads);
        interpreter = new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);
        int status = builder.apply(interpreter);
        builder.close();
        if (status != 0 || interpreter.isNull() || interpreter.AllocateTensors() != 0) {
            close();
            throw new IllegalArgumentException("Cannot build an interpreter for the model");
        }
    }

    public Tensor getInputTensor(int inputIndex) {
        return new Tensor(shape(interpreter.input_tensor(inputIndex).dims()));
    }

    public Tensor getOutputTensor(int outputIndex) {
        return new Tensor(shape(interpreter.output_tensor(outputIndex).dims()));
    }

    /**
     * Runs the model once: input is a buffer of native-order floats read from its start, output a
     * float[][][] of the output tensor's shape.
     */
    public void run(Object input, Object output) {
        // TensorFlow Lite's run takes many input and output types; this stub accepts only a
        // ByteBuffer and a float[][][], and anything else throws ClassCastException.
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).rewind()
                .asFloatBuffer();
        float[] inData = new float[in.remaining()];
        in.get(inData);
        interpreter.typed_input_tensor_float(0).put(inData);
        if (interpreter.Invoke() != 0) {
            throw new IllegalStateException("Model invocation failed");
        }
        float[][][] out = (float[][][]) output;
        int rows = out[0].length;
        int cols = out[0][0].length;
        float[] outData = new float[out.length * rows * cols];
        interpreter.typed_output_tensor_float(0).get(outData);
        for (int i = 0; i < out.length; i++) {
            for (int j = 0; j < rows; j++) {
                System.arraycopy(outData, (i * rows + j) * cols, out[i][j], 0, cols);
            }
        }
    }

    public void close() {
        interpreter.close();
        resolver.close();
        model.close();
        modelBytes.close();
    }

    private static int[] shape(TfLiteIntArray dims) {
        int[] shape = new int[dims.size()];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = dims.data(i);
        }
        return shape;
    }
}
