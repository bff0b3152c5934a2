/*
 * Reads a TensorFlow Lite model file fully into memory, XORs every byte with mCryptKey when
 * needOptimize is true, and builds an Interpreter from a direct buffer using at most four threads;
 * the stream is closed in the finally block whether loading succeeds or throws.
 */
package com.gardevik.baseai;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;

public class BaseAIModel {

    private static final String TAG = "BaseAIModel";

    // 模型解密用的异或密钥
    private final int mCryptKey = 1;

    protected Interpreter loadModelFile(Context ctx, String modelPath, boolean needOptimize) throws IOException {
        FileInputStream modelInputStream = null;
        ByteBuffer modelBuffer = null;
        try {
            modelInputStream = new FileInputStream(modelPath);
            byte[] modelBytes = new byte[modelInputStream.available()];
            modelInputStream.read(modelBytes);

            // When needOptimize is false each byte is written back unchanged, so the file must
            // already be a plain model.
            for (int i = 0; i < modelBytes.length; i++) {
                modelBytes[i] = (byte) (needOptimize ? (modelBytes[i] ^ mCryptKey) : modelBytes[i]);
            }

            // The Interpreter takes a direct buffer in native byte order, which is why the bytes
            // are copied out of the heap array.
            modelBuffer = ByteBuffer.allocateDirect(modelBytes.length);
            modelBuffer.order(ByteOrder.nativeOrder());
            modelBuffer.put(modelBytes);

            Interpreter.Options options = new Interpreter.Options();
            // Threads are capped at four: 8 cores gives 4, 2 cores gives 2.
            int processors = Runtime.getRuntime().availableProcessors();
            if (processors < 4) options.setNumThreads(processors);
            else options.setNumThreads(4);
            return new Interpreter(modelBuffer, options);
        } finally {
            if (modelBuffer != null) modelBuffer.clear();
            if (modelInputStream != null) modelInputStream.close();
        }
    }

}
