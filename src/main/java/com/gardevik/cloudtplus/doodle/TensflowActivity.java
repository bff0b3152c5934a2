/*
 * Runs object detection on one image whose file path arrives in the launching intent, and returns
 * the detected boxes as JSON through setResult with the extras "rawResult" and "detectSpend".
 * Control moves through these steps: onResume initialises OpenCV, the loader callback loads the
 * TFLite model, and it then posts message 1 to mainHandler. The handler runs detection on a single
 * background thread. An image under 800 px on either side goes straight to the detector. A larger
 * image is cut into a 2x2 grid of overlapping tiles. Each tile is detected separately, and the
 * tile boxes are mapped back to whole-image coordinates, filtered by area and NMS, and serialised
 * by parserawResult. splitDectectImage fills the shared fields boundingBoxes, cutWidth, cutHeight
 * and dectectSpend, and the later steps read them.
 */
package com.gardevik.cloudtplus.doodle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gardevik.cloudt.countapp.R;
import com.gardevik.cloudtplus.CloudTPlusConfig;
import com.gardevik.cloudtplus.utils.FileUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

public class TensflowActivity extends AppCompatActivity {

    private static final String TAG = "TensflowActivity";

    private boolean isLoadOpenCVSuccess = false;

    private TfliteReactNativeModule tfliteModule;


    private String template;
    private String imageDataUrl;

    private EditText et_carnumber;

    /**
     * Boxes in whole-image pixel coordinates gathered from every tile; they are cleared at the
     * start of each split run and suppressed in place rather than removed.
     */
    private List<BoundingBox> boundingBoxes = new ArrayList<>();
    /**
     * Grid size used by splitDectectImage; with 2 and 2 the image becomes four tiles.
     */
    private int cols = 2;
    private int rows = 2;
    /**
     * Tile size before the 20% overlap is added, taken from an integer division of the image size
     * by cols or rows.
     */
    private double cutWidth;
    private double cutHeight;

    /**
     * One worker thread, so detection runs off the main thread and the tiles of one run are
     * processed in order.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Elapsed split-and-detect time in milliseconds as a string; only splitDectectImage assigns
     * it, so on the small-image path the extra carries its earlier value, null on first use.
     */
    private String dectectSpend;

    private boolean debugInfo = false;//是否方便调试
    private String debugInfoDir;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there and hands the heavy work to the executor.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Mat orginIMGMat = Imgcodecs.imread(imageDataUrl);
                            JSONObject result;
                            // Images smaller than 800 px in either dimension are detected whole. A
                            // 1000x900 image takes the tiled path, while a 1000x700 image does
                            // not.
                            if (orginIMGMat.width() < 800 || orginIMGMat.height() < 800) {
                                result = tfliteModule.detectObjectOnImage(imageDataUrl, "", 1.0f);
                            } else {
                                result = splitDectectImage(orginIMGMat);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("rawResult", result.toString());
                            intent.putExtra("detectSpend", dectectSpend);
                            // setResult and finish are called from the executor thread, and finish
                            // also closes the interpreter.
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            setResult(RESULT_CANCELED);
                            finish();
                        }


                    }
                });


            }
        }
    };

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    // The flag stops onResume from running initialisation and detection again when
                    // the activity resumes later.
                    if (!isLoadOpenCVSuccess) {
                        isLoadOpenCVSuccess = true;
                    }
                    // The model is loaded only after OpenCV is ready, and detection is queued
                    // right after. If loadModelFile throws, the screen ends with no result.
                    tfliteModule = new TfliteReactNativeModule(TensflowActivity.this);
                    try {
                        tfliteModule.loadModelFile(CloudTPlusConfig.AI_MODEL_PATH, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    //把orginIMGMat分割
                    mainHandler.sendEmptyMessage(1);
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //隐藏标题栏
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        super.onCreate(savedInstanceState);
        template = getIntent().getStringExtra("template");
        imageDataUrl = getIntent().getStringExtra("imageDataUrl");
        // In debug mode the source image is copied to "<image path>_info/source.jpg" so that the
        // per-tile debug folders sit beside it.
        if (debugInfo) {
            debugInfoDir = imageDataUrl + "_info";
            File dir = new File(debugInfoDir);
            dir.mkdirs();
            try {
                FileUtils.copy(new File(imageDataUrl), new File(debugInfoDir + File.separator + "source.jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.empty);
        ImmersionBar.with(this).transparentBar().init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initDebug loads the OpenCV native library bundled with the app, and on success the
        // callback is invoked directly. If it returns false, nothing else starts from here.
        if (!isLoadOpenCVSuccess) {
            if (OpenCVLoader.initDebug()) {
                mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a detection task already queued run to completion.
        singleThreadExecutor.shutdown();
    }

    @Override
    public void finish() {
        super.finish();
        // The interpreter is closed once the result is set. tfliteModule is null if OpenCV never
        // reported success.
        if (tfliteModule != null && tfliteModule.getTfLite() != null) {
            tfliteModule.getTfLite().close();
        }
    }


    private JSONObject splitDectectImage(Mat orginIMGMat) throws Exception {
        // Tiles are written as 1.jpg to 4.jpg in the app's external files directory, and each run
        // overwrites the files from the run before.
        String path = getExternalFilesDir(null).getAbsolutePath();
        int index = 0;
        // Both operands are int, so the quotient is truncated before widening: a 1001 px wide
        // image gives a cutWidth of 500.
        cutWidth = orginIMGMat.width() / cols;
        cutHeight = orginIMGMat.height() / rows;
        boundingBoxes.clear();
        long beginSplitDectectTime = System.currentTimeMillis();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                index++;
                // Each tile starts 20% of a cell before its grid cell, clamped at 0, and spans 1.2
                // cells. For cutWidth 500, column 0 covers x 0..600 and column 1 covers x
                // 400..1000, so neighbouring tiles share 200 px and an object on a cell border
                // appears whole in at least one tile.
                int x = (int) Math.max(0, cutWidth * j - cutWidth * 0.2);
                int y = (int) Math.max(0, cutHeight * i - cutHeight * 0.2);
                int w = (int) (cutWidth * 1.2);
                int h = (int) (cutHeight * 1.2);
                Rect rect = new Rect(x, y, w, h);
                Mat roiMat = new Mat(orginIMGMat, rect);
                // The ROI Mat shares pixels with the source image, so it is copied into a
                // standalone Mat before being written to disk.
                Mat roiMatSave = new Mat();
                roiMat.copyTo(roiMatSave);
                Imgcodecs.imwrite(path + "/" + index + ".jpg", roiMatSave);
                if (debugInfo) {
                    // debugInfoDir is repointed to a per-tile subfolder so that printDebugFile
                    // calls made during this tile's detection land there.
                    debugInfoDir = imageDataUrl + "_info" + File.separator + index;//方便调试
                    File dir = new File(debugInfoDir);
                    dir.mkdirs();
                }
                JSONObject jsonObject = tfliteModule.detectObjectOnImage(path + "/" + index + ".jpg", "", 1.0f);
                // rect passes the tile's size and offset so that normalised tile coordinates can
                // be turned into whole-image pixels.
                dealRawResult(jsonObject, rect);
            }
        }
        long spendTime = System.currentTimeMillis() - beginSplitDectectTime;
        dectectSpend = "" + spendTime;
        // Ordering comes from BoundingBox's own comparison. NMS depends on it, because an earlier
        // box suppresses later ones and never the reverse.
        Collections.sort(boundingBoxes);
        double countArea = 0;
        for (BoundingBox boundingBox : boundingBoxes) {
            countArea += boundingBox.getArea();
        }
        // With no boxes the result is 0/0 = NaN, but the loop below then has nothing to visit.
        double avgArea = countArea / boundingBoxes.size();
        for (BoundingBox boundingBox : boundingBoxes) {
            // Boxes far from the mean area are dropped: with an average of 100, an area of 50
            // (rate 0.5) or 250 (rate 2.5) is suppressed, while 60 to 200 is kept.
            double rate = boundingBox.getArea() / avgArea;
            if (rate < 0.6 || rate > 2) {
                boundingBox.isSuppressed = true;
            }
        }

        // 0.35 is the overlap threshold; IOU may return a containment ratio in place of the plain
        // IoU.
        NMS(0.35);

        orginIMGMat.release();
        return parserawResult();
    }

    /**
     * 将钢筋根数转化为json数据
     */
    private JSONObject parserawResult() {
        JSONObject jsonObjectResult = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // Coordinates are normalised by the grid size, cutWidth*cols, rather than the Mat width.
        // The two differ by the pixels lost in the integer division.
        double widthInRay = cutWidth * cols;
        double heightInRay = cutHeight * rows;
        // Ids are assigned from 1 in sorted order and skip suppressed boxes, so they stay
        // consecutive.
        int rebarId = 0;
        try {
            for (BoundingBox boundingBox : boundingBoxes) {
                if (boundingBox.isSuppressed) {
                    continue;
                }
                JSONArray rebar = new JSONArray();
                // Each entry is [x, y, w, h, score]: the position and size as fractions of the
                // grid size, and the score passed through unchanged.
                rebar.put(boundingBox.getX() / widthInRay).put(boundingBox.getY() / heightInRay).put(boundingBox.getW() / widthInRay).put(boundingBox.getH() / heightInRay).put(boundingBox.getScore());
                rebarId++;
                JSONObject rebarObject = new JSONObject();
                rebarObject.put("id", rebarId).put("coordinate", rebar);
                jsonArray.put(rebarObject);
            }
            jsonObject.put("rebar", jsonArray);
            jsonObjectResult.put("rawResult", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjectResult;
    }

    /**
     * 处理rawResult 得出各个bounding box的坐标
     *
     * @param rect   切割出来的图片在原图中的坐标
     */
    private void dealRawResult(JSONObject result, Rect rect) {
        try {
            // A reply missing "rawResult" or "rebar" throws here and is swallowed, so that tile
            // adds no boxes, or only those read before the failure.
            JSONArray jsonArray = result.optJSONObject("rawResult").optJSONArray("rebar");
            for (int i = 0; i < jsonArray.length(); i++) {
                dealCoordinate(jsonArray.optJSONObject(i).optJSONArray("coordinate"), rect);
            }
        } catch (Exception e) {

        }
    }


    /**
     * 处理bounding box 信息
     *
     * @param rect      矩形切图 在原图位置的信息
     */
    private void dealCoordinate(JSONArray jsonArray, Rect rect) {
        double x;
        double y;
        double w;
        double h;
        double score;
        try {
            // The detector reports fractions of the tile. On a 600x540 tile, an x of 0.5 becomes
            // 300 px inside the tile.
            x = jsonArray.getDouble(0) * rect.width;
            y = jsonArray.getDouble(1) * rect.height;
            w = jsonArray.getDouble(2) * rect.width;
            h = jsonArray.getDouble(3) * rect.height;
            // A coordinate array with fewer than five numbers, or with non-numeric entries, is
            // skipped.
            score = jsonArray.getDouble(4);
        } catch (Exception e) {
            return;
        }

        double endX = x + w;
        double endY = y + h;

        // Adding the tile offset moves the box into whole-image pixels: x 300 on a tile at rect.x
        // 400 gives a left of 700.
        double left = x + rect.x;
        double top = y + rect.y;
        //边界值中间剪切图其中很可能会有被切中的bounding box, 予以过滤
        // Away from the image's own edges, a box touching its tile's edge was cut by the split.
        if (!(left < cutWidth * cols * 0.1 || top < cutHeight * rows * 0.1 || left > cutWidth * cols * 0.9 || top > cutHeight * rows * 0.9)) {
            // Inside the central 80% of the grid, a box within 5% of its tile's edge is dropped.
            // On a 600 px tile, a box with x 10 (below 30) at global left 410 is discarded, while
            // the overlapping neighbour tile is expected to hold it whole.
            if (x < rect.width * 0.05 || y < rect.height * 0.05 || endX > rect.width * 0.95 || endY > rect.height * 0.95) {
                return;
            }
        }
        try {
            boundingBoxes.add(new BoundingBox(left, top, w, h, score));
        } catch (Exception e) {

        }

    }

    /**
     * 非极大值抑制
     */
    private void NMS(double value) {
        // Greedy suppression in list order: each surviving box suppresses every later surviving
        // box whose score from IOU exceeds the threshold. Boxes already suppressed by the area
        // filter take no part.
        for (int i = 0; i < boundingBoxes.size(); i++) {
            if (boundingBoxes.get(i).isSuppressed) {
                continue;
            }
            for (int j = i + 1; j < boundingBoxes.size(); j++) {
                if (!boundingBoxes.get(j).isSuppressed) {
                    double iou = IOU(boundingBoxes.get(i), boundingBoxes.get(j), value);
                    if (iou > value) {
                        boundingBoxes.get(j).isSuppressed = true;

                    }
                }
            }
        }
    }

    /**
     * 计算IOU
     */
    private static double IOU(BoundingBox rectBox1, BoundingBox rectBox2, double value) {
        double area1 = rectBox1.getH() * rectBox1.getW();
        double area2 = rectBox2.getH() * rectBox2.getW();
        double xx1 = Math.max(rectBox1.getX(), rectBox2.getX());
        double yy1 = Math.max(rectBox1.getY(), rectBox2.getY());
        double xx2 = Math.min(rectBox1.getX() + rectBox1.getW(), rectBox2.getX() + rectBox2.getW());
        double yy2 = Math.min(rectBox1.getY() + rectBox1.getH(), rectBox2.getY() + rectBox2.getH());
        // The +1 uses an inclusive pixel convention, so boxes that only touch edges still overlap
        // by a 1 px line.
        double w = Math.max(0, xx2 - xx1 + 1);
        double h = Math.max(0, yy2 - yy1 + 1);
        double inter = w * h;
        double iou = inter / (area1 + area2 - inter);
        // When the plain IoU is low but the intersection covers more than half of the smaller box,
        // the containment ratio is returned instead. For A (0,0,10,10) inside B (0,0,40,40), inter
        // is 11*11 = 121 and the IoU is 121/1579 ≈ 0.08, but 121/100 = 1.21 is returned, so A is
        // suppressed.
        if (iou <= value && 0.5 < inter / Math.min(area1, area2)) {
            iou = inter / Math.min(area1, area2);
        }
        return iou;
    }

    /**
     * Writes the buffer's whole backing array, whatever its position or limit, and replaces any
     * existing file.
     */
    public void printDebugFile(ByteBuffer obj, String fileName) {
        if (!debugInfo) return;
        File targetFile = new File(debugInfoDir + File.separator + fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            out.write(obj.array());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void printDebugFile(String fileName, Object result) {
        if (!debugInfo) return;
        File targetFile = new File(debugInfoDir + File.separator + fileName);
        OutputStream outputStream = null;
        DataOutputStream dataOut = null;
        try {
            // Opened in append mode, so repeated calls with the same name add to the end of the
            // file.
            outputStream = new FileOutputStream(targetFile, true);
            dataOut = new DataOutputStream(outputStream);
            writeFloats(dataOut, result);
            dataOut.flush();
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Stores the bitmap as a JPEG at quality 100, replacing any existing file.
     */
    public void printDebugFile(Bitmap bitmap, String fileName) {
        if (!debugInfo) return;
        File targetFile = new File(debugInfoDir + File.separator + fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Flattens a 1-, 2- or 3-dimensional float array into raw bytes. The shape is found by trying
     * each cast in turn: a failed cast throws and is ignored, and missing dimensions stay at 1.
     */
    private void writeFloats(DataOutputStream dataOut, Object result) throws IOException {
        int col = 1, row = 1, channel = 1;
        float[][][] r3 = null;
        float[][] r2 = null;
        float[] r1 = null;
        try {
            // For a float[][] this cast fails, and the next block sets channel and col while row
            // stays 1. For a float[][][] only this first block succeeds.
            r3 = (float[][][]) result;
            channel = r3.length;
            col = r3[0].length;
            row = r3[0][0].length;
        } catch (Exception e) {
        }
        try {
            r2 = (float[][]) result;
            channel = r2.length;
            col = r2[0].length;
        } catch (Exception e) {
        }

        try {
            r1 = (float[]) result;
            channel = r1.length;
        } catch (Exception e) {
        }
        // Four bytes per float. In a 2x3x4 array, element [1][2][3] starts at byte (1*12 + 2*4 +
        // 3)*4 = 92.
        byte[] bytes = new byte[channel * col * row * 4];
        int bits = 0;
        for (int i = 0; i < channel; i++) {
            for (int j = 0; j < col; j++) {
                for (int k = 0; k < row; k++) {
                    if (r3 != null) {
                        bits = Float.floatToRawIntBits(r3[i][j][k]);
                    } else if (r2 != null) {
                        bits = Float.floatToRawIntBits(r2[i][j]);
                    } else {
                        bits = Float.floatToRawIntBits(r1[i]);
                    }
                    // little-endian float bytes, row-major order
                    bytes[(i * col * row + j * row + k) * 4] = (byte) (bits & 0xFF);
                    bytes[(i * col * row + j * row + k) * 4 + 1] = (byte) (bits >> 8 & 0xFF);
                    bytes[(i * col * row + j * row + k) * 4 + 2] = (byte) (bits >> 16 & 0xFF);
                    bytes[(i * col * row + j * row + k) * 4 + 3] = (byte) (bits >> 24 & 0xFF);
                }
            }
        }
        dataOut.write(bytes);
    }

}
