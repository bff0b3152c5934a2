package com.gardevik.rebarrec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Test helper: a tiny real TFLite model standing in for the rebar model, and images of discs for
 * it. The model takes [1,640,640,3] floats (0-1) and answers [1,400,5] rows [cx, cy, w, h, score]
 * in 0-1 units, one per 32-px cell of a 20x20 grid: score above 0.5 when the cell's mean green is
 * above 0.5, box centred on the cell, w = h = 0.3, or 0.15 when the cell has little blue (a green
 * disc). A white disc on dark ground is found once when its radius is 26-31 px of the model's
 * input (the detector scales an image or tile so its longer side is 640) and discs are at least
 * 250 input px apart: it lights one to four cells of a 2x2 block, whose boxes NMS merges.
 */
public final class TinyRebarModel {

    /**
     * 640 / 32 = 20 cells per side, so the output has 20 x 20 = 400 rows.
     */
    private static final int GRID = 20;

    /**
     * Writes the model to file XOR-coded with 1, as BaseAIModel reads it when its flag is true.
     */
    public static File write(File file) throws IOException {
        FlatBufferBuilder b = new FlatBufferBuilder(4096);
        // Cell centres in 0-1 units, cx then cy, row-major like tensor 9. For example, cell 21 is
        // column 1, row 1, so its centre is (1.5 / 20, 1.5 / 20) = (0.075, 0.075).
        float[] cxcy = new float[GRID * GRID * 2];
        for (int i = 0; i < GRID * GRID; i++) {
            cxcy[i * 2] = (i % GRID + 0.5f) / GRID;
            cxcy[i * 2 + 1] = (i / GRID + 0.5f) / GRID;
        }
        // Buffers: 0 empty, then the constants.
        int[] buffers = {
                buffer(b, new byte[0]),
                // conv1 [2,1,1,3]: score from green, "small" from little blue
                buffer(b, floats(0, 10, 0, 0, 0, -40)),
                buffer(b, floats(-5, 10)),
                // conv2 [3,1,1,2] on (score, small): w, h, score
                buffer(b, floats(0, -0.15f, 0, -0.15f, 1, 0)),
                buffer(b, floats(0.3f, 0.3f, 0)),
                buffer(b, floats(cxcy)),
                buffer(b, ints(1, GRID * GRID, 5)),
        };
        // Buffer 0 marks a tensor filled at run time. The constants give score = sigmoid(10g - 5),
        // which passes 0.5 once the mean green g is above 0.5. They also give w = h = 0.3 - 0.15
        // sigmoid(10 - 40b), which is 0.3 for white (b = 1) and about 0.15 for pure green (b = 0).
        int[] tensors = {
                tensor(b, 0, 0, 1, 640, 640, 3),        // 0 input
                tensor(b, 0, 0, 1, GRID, GRID, 3),      // 1 pooled
                tensor(b, 1, 0, 2, 1, 1, 3),            // 2 conv1 weights
                tensor(b, 2, 0, 2),                     // 3 conv1 bias
                tensor(b, 0, 0, 1, GRID, GRID, 2),      // 4 conv1 out
                tensor(b, 0, 0, 1, GRID, GRID, 2),      // 5 sigmoid
                tensor(b, 3, 0, 3, 1, 1, 2),            // 6 conv2 weights
                tensor(b, 4, 0, 3),                     // 7 conv2 bias
                tensor(b, 0, 0, 1, GRID, GRID, 3),      // 8 w, h, score
                tensor(b, 5, 0, 1, GRID, GRID, 2),      // 9 cx, cy
                tensor(b, 0, 0, 1, GRID, GRID, 5),      // 10 rows
                tensor(b, 6, 2, 3),                     // 11 shape (int32)
                tensor(b, 0, 0, 1, GRID * GRID, 5),     // 12 output
        };
        // Each op names its code by index into codes below, then its options union type (5 Pool2D,
        // 1 Conv2D, 10 Concatenation, 0 none). Concatenating tensor 9 before tensor 8 gives the
        // row order cx, cy, w, h, score.
        int[] ops = {
                op(b, 0, 5, pool(b), new int[]{0}, 1),
                op(b, 1, 1, conv(b), new int[]{1, 2, 3}, 4),
                op(b, 2, 0, 0, new int[]{4}, 5),
                op(b, 1, 1, conv(b), new int[]{5, 6, 7}, 8),
                op(b, 3, 10, concat(b), new int[]{9, 8}, 10),
                op(b, 4, 0, 0, new int[]{10, 11}, 12),
        };
        // AVERAGE_POOL_2D, CONV_2D, LOGISTIC, CONCATENATION, RESHAPE
        int[] codeNumbers = {1, 3, 14, 2, 22};
        // Field 0 is the old byte-sized builtin code, field 2 the version and field 3 the int
        // builtin code. Both codes hold the same number.
        int[] codes = new int[codeNumbers.length];
        for (int i = 0; i < codes.length; i++) {
            b.startTable(4);
            b.addByte(0, (byte) codeNumbers[i], 0);
            b.addInt(2, 1, 0);
            b.addInt(3, codeNumbers[i], 0);
            codes[i] = b.endTable();
        }
        // FlatBuffers builds no object inside an open table, so every vector and child table is
        // finished before its parent's startTable.
        int tensorsVec = b.createVectorOfTables(tensors);
        int inputs = intVector(b, 0);
        int outputs = intVector(b, 12);
        int opsVec = b.createVectorOfTables(ops);
        b.startTable(4);
        b.addOffset(0, tensorsVec, 0);
        b.addOffset(1, inputs, 0);
        b.addOffset(2, outputs, 0);
        b.addOffset(3, opsVec, 0);
        int subgraph = b.endTable();
        int codesVec = b.createVectorOfTables(codes);
        int subgraphs = b.createVectorOfTables(new int[]{subgraph});
        int buffersVec = b.createVectorOfTables(buffers);
        // Field 3, the description, is left out. "TFL3" is the file identifier TFLite expects.
        b.startTable(5);
        b.addInt(0, 3, 0);
        b.addOffset(1, codesVec, 0);
        b.addOffset(2, subgraphs, 0);
        b.addOffset(4, buffersVec, 0);
        b.finish(b.endTable(), "TFL3");
        byte[] bytes = b.sizedByteArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 1;
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Draws discs of the given radius on a dark width x height image and writes it to file as a
     * JPEG. Each centre is {x, y}, white, or {x, y, argb} for another colour.
     */
    public static File writeDiscs(File file, int width, int height, int radius, int[]... centres)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A ground of 20/255 ≈ 0.08 gives an empty cell a score of about sigmoid(-4.2), far under
        // 0.5.
        canvas.drawColor(Color.rgb(20, 20, 20));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int[] c : centres) {
            paint.setColor(c.length > 2 ? c[2] : Color.WHITE);
            canvas.drawCircle(c[0], c[1], radius, paint);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static byte[] floats(float... values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.asFloatBuffer().put(values);
        return bb.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.asIntBuffer().put(values);
        return bb.array();
    }

    private static int buffer(FlatBufferBuilder b, byte[] data) {
        // FlatBuffers builds from the end, so the bytes go in last first. The data is aligned to
        // 16 bytes.
        b.startVector(1, data.length, 16);
        for (int i = data.length - 1; i >= 0; i--) {
            b.addByte(data[i]);
        }
        int vec = b.endVector();
        b.startTable(1);
        b.addOffset(0, vec, 0);
        return b.endTable();
    }

    private static int intVector(FlatBufferBuilder b, int... values) {
        b.startVector(4, values.length, 4);
        for (int i = values.length - 1; i >= 0; i--) {
            b.addInt(values[i]);
        }
        return b.endVector();
    }

    /** A tensor of the given buffer, type (0 float32, 2 int32) and shape. */
    private static int tensor(FlatBufferBuilder b, int buffer, int type, int... shape) {
        int shapeVec = intVector(b, shape);
        b.startTable(3);
        b.addOffset(0, shapeVec, 0);
        b.addByte(1, (byte) type, 0);
        b.addInt(2, buffer, 0);
        return b.endTable();
    }

    private static int op(FlatBufferBuilder b, int code, int optionsType, int options, int[] in, int out) {
        int inVec = intVector(b, in);
        int outVec = intVector(b, out);
        b.startTable(5);
        b.addInt(0, code, 0);
        b.addOffset(1, inVec, 0);
        b.addOffset(2, outVec, 0);
        b.addByte(3, (byte) optionsType, 0);
        if (options != 0) {
            b.addOffset(4, options, 0);
        }
        return b.endTable();
    }

    /** Pool2DOptions: VALID, stride 32, filter 32x32. */
    private static int pool(FlatBufferBuilder b) {
        // Padding 1 is VALID. A 32 x 32 mean over a 640 px input gives exactly the 20 x 20 cell
        // means.
        b.startTable(6);
        b.addByte(0, (byte) 1, 0);
        b.addInt(1, 32, 0);
        b.addInt(2, 32, 0);
        b.addInt(3, 32, 0);
        b.addInt(4, 32, 0);
        return b.endTable();
    }

    /** Conv2DOptions: VALID, stride 1. */
    private static int conv(FlatBufferBuilder b) {
        // Field 3, the fused activation, stays at NONE, so conv2's outputs are linear.
        b.startTable(6);
        b.addByte(0, (byte) 1, 0);
        b.addInt(1, 1, 0);
        b.addInt(2, 1, 0);
        b.addInt(4, 1, 0);
        b.addInt(5, 1, 0);
        return b.endTable();
    }

    /** ConcatenationOptions: axis 3. */
    private static int concat(FlatBufferBuilder b) {
        b.startTable(2);
        b.addInt(0, 3, 0);
        return b.endTable();
    }
}
