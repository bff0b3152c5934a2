/*
 * Runs a TensorFlow Lite detector on one bitmap and returns boxes in that bitmap's pixel
 * coordinates. The image goes through OpenCV: RGBA Mat, channel reorder, a 640×640 letterbox with
 * gray padding, and float scaling to 0–1. It is then copied into a direct native-order buffer
 * sized from the model's input tensor. The raw [batch][candidate][field] output goes to
 * YOLOv11PostProcessor together with the letterbox scale and padding, so the boxes can be mapped
 * back out of letterbox space. The interpreter is created once in the constructor and reused for
 * every call.
 */
package com.gardevik.rebarrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.gardevik.baseai.BaseAIModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.lite.Interpreter;

/**
 * Holds one interpreter and a fixed pair of thresholds for its lifetime.
 */
public class RebarDetecter extends BaseAIModel {

    private static final String TAG = "RebarDetecter";
    private Interpreter detInterpreter;
    /**
     * Minimum score a raw candidate needs, checked inclusively in the post-processor.
     */
    private float confThresh;
    /**
     * Suppression threshold used on raw candidates of a single image, before the letterbox is
     * undone.
     */
    private float iouThresh;

    /**
     * Saves a JPEG at quality 100 under a timestamp name in the shared Pictures directory. A
     * failure is logged and toasted, not thrown.
     */
    public void saveBitmapToStorage(Context context, Bitmap bitmap) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String fileName = "INPUT_" + timeStamp + ".jpg";

        File file = new File(picturesDir, fileName);

        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
     * A load failure is logged and thrown as an IllegalStateException, so no detector is built
     * without an interpreter.
     */
    public RebarDetecter(Context context,
                         String rebar_ai,
                         float confThresh,
                         float iouthresh,
                         boolean is_gpu) {
        super();
        this.confThresh = confThresh;
        this.iouThresh = iouthresh;

        try {
            detInterpreter = loadModelFile(context, rebar_ai, is_gpu);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "加载模型失败: " + e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every OpenCV Mat created along the way is released before inference, except when a shape
     * check returns early. Returns an empty list when either tensor has an unexpected rank.
     */
    public List<Detection> getDetectionResultsbyMap(Context context, Bitmap inputImg) throws IOException {
        // Utils.bitmapToMat gives a 4-channel 8-bit Mat in RGBA order.
        Mat mat = bitmapToMat(inputImg);

        //转换颜色空间
        Mat resizedMat = new Mat();
        // Drops alpha and reverses the channels to BGR. The swap at the next conversion undoes
        // this, so the model receives R, G, B order.
        Imgproc.cvtColor(mat, resizedMat, Imgproc.COLOR_RGBA2BGR);

        matToBitmap(resizedMat);

        //尺寸调整
        LetterBoxResult lbResult = myLetterBox(resizedMat, new Size(640, 640));
        // The ratio and the left/top padding from this step are needed later to map boxes back to
        // input pixels.
        Mat lbMat = lbResult.getImage();

        matToBitmap(lbMat);

        //转换颜色空间
        Mat processedMat = new Mat();
        // RGB2BGR only swaps the first and third channels, turning the BGR Mat back into RGB
        // order.
        Imgproc.cvtColor(lbMat, processedMat, Imgproc.COLOR_RGB2BGR);

        matToBitmap(processedMat);

        // Scales 0–255 bytes to 0.0–1.0 floats in place.
        processedMat.convertTo(processedMat, CvType.CV_32F, 1.0 / 255.0);

        //准备输入缓冲区
        int numElements;
        ByteBuffer modelInput;

        int[] inputShape = detInterpreter.getInputTensor(0).shape();
        // The code expects NHWC input of rank 4, such as [1, H, W, 3].
        if (inputShape.length != 4) {
            return new ArrayList<>();
        }
        // The input is taken as square, with side H. The same value later turns normalized box
        // coordinates into pixels.
        int demo_size = inputShape[1];
        // Holds 3 float channels per pixel. Native byte order is set because the interpreter reads
        // the buffer directly.
        modelInput = ByteBuffer.allocateDirect(Float.BYTES * demo_size * demo_size * 3);
        modelInput.order(ByteOrder.nativeOrder());

        //准备输出数组
        int[] outputShape = detInterpreter.getOutputTensor(0).shape();
        // The post-processor indexes output[0][i][0..4], so rank 3 with batch first is required.
        if (outputShape.length != 3) {
            return new ArrayList<>();
        }

        // The element count comes from all four input dimensions, so the float array matches the
        // model input exactly.
        numElements = inputShape[0] * inputShape[1] * inputShape[2] * inputShape[3];
        float[] inputData = new float[numElements];

        //将Mat数据复制到ByteBuffer中
        processedMat.get(0, 0, inputData);
        // The floats are copied interleaved per pixel (HWC), which matches the NHWC layout.
        modelInput.asFloatBuffer().put(inputData);
        // The Mats are native memory and are not reclaimed promptly by the Java collector, so they
        // are released once their data has been copied.
        mat.release();
        resizedMat.release();
        lbMat.release();
        processedMat.release();

        // 确保outputShape是一个三元素一维数组
        int[] outputShapeInt = new int[]{outputShape[0], outputShape[1], outputShape[2]};

        // 创建三维数组，使用float.class而不是int.class
        float[][][] modelOutput = (float[][][]) Array.newInstance(float.class, outputShapeInt);

        //运行推理
        detInterpreter.run(modelInput, modelOutput);

        //分析数据
        YOLOv11PostProcessor postProcessor = new YOLOv11PostProcessor();

        // Boxes come back shifted by the padding and divided by the ratio, so they are in the
        // pixel space of inputImg.
        return postProcessor.process(
                demo_size, modelOutput, (float) lbResult.getR(),
                lbResult.getLeft(), lbResult.getTop(), confThresh, iouThresh);
    }


    public Interpreter getDetInterpreter() {
        return detInterpreter;
    }

    /**
     * Allocates an ARGB_8888 bitmap of the Mat's size. Utils.matToBitmap accepts 8-bit Mats with
     * 1, 3 or 4 channels.
     */
    public Bitmap matToBitmap(Mat mat) {
        Bitmap outputBitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, outputBitmap);
        return outputBitmap;
    }

    /**
     * The returned Mat is owned by the caller, who must release it.
     */
    public Mat bitmapToMat(Bitmap inputImg) {
        Mat mat = new Mat();// 将输入的 Bitmap 转换为 OpenCV 的 Mat
        Utils.bitmapToMat(inputImg, mat);
        return mat;
    }

    /**
     * Resizes src to fit inside the target with its aspect ratio kept, and pads the rest with
     * gray. Images smaller than the target are scaled up.
     */
    public LetterBoxResult myLetterBox(Mat src, Size letterBoxDimensions) {
        int srcHeight = src.rows();
        int srcWidth = src.cols();

        // 计算缩放比例
        double[] scale = {letterBoxDimensions.height / srcHeight, letterBoxDimensions.width / srcWidth};

        // 计算新的尺寸
        int newHeight = (int) Math.floor(srcHeight * Math.min(scale[0], scale[1]));
        // For example, a 1000×750 source gives ratios 0.853 and 0.64. The smaller ratio 0.64
        // yields 640×480, so the long side fills the target.
        int newWidth = (int) Math.floor(srcWidth * Math.min(scale[0], scale[1]));

        // 计算填充值
        int top = (int) Math.floor((letterBoxDimensions.height - newHeight) / 2);
        // With an odd remainder, top takes the floor and bottom takes the rest. For example, 640 -
        // 481 = 159 gives top 79 and bottom 80. left and right split the width the same way.
        int bottom = (int) Math.floor(letterBoxDimensions.height - newHeight - top);
        int left = (int) Math.floor((letterBoxDimensions.width - newWidth) / 2);
        int right = (int) Math.floor(letterBoxDimensions.width - newWidth - left);

        // 使用双线性插值进行缩放
        Mat resizedMat = new Mat();
        // Imgproc's Size takes width first, then height.
        Imgproc.resize(src, resizedMat, new Size(newWidth, newHeight), 0, 0, Imgproc.INTER_LINEAR);

        // 进行填充
        Mat paddedMat = new Mat();
        // The result is always exactly the target size. Padding value 114 goes into the first
        // three channels.
        Core.copyMakeBorder(resizedMat, paddedMat, top, bottom, left, right, Core.BORDER_CONSTANT, new Scalar(114, 114, 114));
        // Only the intermediate is released. The padded Mat is owned by the returned result.
        resizedMat.release();

        // 创建结果对象
        return new LetterBoxResult(paddedMat, Math.min(scale[0], scale[1]), left, top);
    }
}
