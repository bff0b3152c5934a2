/*
 * Plans overlapping tiles of an image and cuts them out. Tile boxes come as lists [xmin, ymin,
 * xmax, ymax] from one of two methods. getSliceBboxesNew splits the image into a given number of
 * tiles. getSliceBboxes uses either a fixed tile size or one picked from the image's area and
 * orientation. sliceBitmap cuts those boxes from a Bitmap, saveSlicesToStorage writes each tile as
 * a JPEG, and processAssetImage chains loading from assets, box planning, cutting and saving.
 */
package com.gardevik.rebarrec;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSlicer {

    // 正确切片数计算算法
    public static int[] computeSliceCount(int w, int h, int sliceCount) {
        // Returns {long-side count, short-side count} whose product equals sliceCount, and w must
        // be the long side. For w=4000, h=3000 and 6 slices, sqrt(6 / 1.333) is about 2.12, which
        // rounds to a=2. Then b = ceil(6/2) = 3, and 2 x 3 = 6 gives {3, 2}.
        float aspectRatio = (float) w / h;  // 计算宽高比
        int a = (int) Math.round(Math.sqrt((double) sliceCount / aspectRatio));     // 计算短边切片数
        if (a == 0) a = 1;
        int b = (int)(Math.ceil(sliceCount / (double)a)); // 长边切片数 / 这里要将sliceCount上转型
        int picked_a = a;
        int picked_b = b;
        if (picked_a > picked_b){
            int temp = picked_a;
            picked_a = picked_b;
            picked_b = temp;
        }

        // The loop walks toward an exact factorization, raising the larger count while the product
        // is too small and lowering the smaller one while it is too big. For 7 slices on a square
        // image it starts at 3 x 3 and ends at 7 x 1.
        while (picked_a * picked_b != sliceCount){
            if (picked_a * picked_b < sliceCount){
                picked_b += 1;
            }
            else picked_a -= 1;
            if (picked_a <= 0){
                // 无法分解时退化为 sliceCount x 1
                return new int[]{sliceCount, 1};
            }
        }

        return new int[]{picked_b, picked_a}; // {长边切片数, 短边切片数}
    }

    public static List<List<Integer>> getSliceBboxesNew(int h, int w,
                                                        int sliceCount,
                                                        float overlapHeightRatio,
                                                        float overlapWidthRatio){
        List<List<Integer>> sliceBboxes = new ArrayList<>();
        int a, b, h_ratio, w_ratio;
        // 异常参数处理，直接返回原图
        if (sliceCount == 1 || sliceCount == 0 || overlapHeightRatio < 0 || overlapHeightRatio >= 1 || overlapWidthRatio < 0 || overlapWidthRatio >= 1){
            List<Integer> bbox = new ArrayList<>();
            bbox.add(0);
            bbox.add(0);
            bbox.add(w);
            bbox.add(h);
            sliceBboxes.add(bbox);
            return sliceBboxes;
        }

        // 计算切割要分切的行列数
        if (w > h){
            // a=行, b=列
            int[] axb = computeSliceCount(w, h, sliceCount);
            // a counts rows and b counts columns, so the long side of the image always gets the
            // larger count.
            a = axb[1];
            b = axb[0];
        }
        else {
            int[] axb = computeSliceCount(h, w, sliceCount);
            a = axb[0];
            b = axb[1];
        }
        // 计算切割切片的宽高
        w_ratio = Math.round(w / ((b - 1) * (1 - overlapWidthRatio) + 1));
        int w_ovr = (int)(w_ratio * overlapWidthRatio);
        h_ratio = Math.round(h / ((a - 1) * (1 - overlapHeightRatio) + 1));
        int h_ovr = (int)(h_ratio * overlapHeightRatio);

        for (int i = 0; i < a; i++){
            for (int j = 0; j < b; j++){
                int x_max, x_min, y_max, y_min;

                x_min = (w_ratio - w_ovr) * j;
                if (x_min < 0){
                    x_min = 0;
                }
                x_max = x_min + w_ratio;
                // Clamping absorbs rounding so the last tile never passes the image edge.
                if (x_max > w){
                    x_max = w;
                }

                y_min = (h_ratio - h_ovr) * i;
                if (y_min < 0){
                    y_min = 0;
                }
                y_max = y_min + h_ratio;
                if (y_max > h){
                    y_max = h;
                }

                addSlice(sliceBboxes, x_min, y_min, x_max, y_max);
            }
        }
        return sliceBboxes;

    }
    /**
     * 动态生成切片坐标
     * @param imgHeight 图像高度
     * @param imgWidth  图像宽度
     * @param sliceHeight 切片高度 (null表示自动)
     * @param sliceWidth  切片宽度 (null表示自动)
     * @param autoSlice   是否启用自动切片
     * @param overlapHeightRatio 高度重叠率 (0-1)
     * @param overlapWidthRatio  宽度重叠率 (0-1)
     * @return 切片坐标列表 [xmin, ymin, xmax, ymax]
     */
    public static List<List<Integer>> getSliceBboxes(
            int imgHeight, int imgWidth,
            Integer sliceHeight, Integer sliceWidth,
            boolean autoSlice,
            float overlapHeightRatio, float overlapWidthRatio) {

        List<List<Integer>> sliceBboxes = new ArrayList<>();
        int xOverlap, yOverlap;
        int sw, sh; // 不适用java的基本类型包装
        // Given sizes take precedence, and autoSlice is read only when either size is null.
        if (sliceHeight != null && sliceWidth != null) {
            // 手动切片模式
            xOverlap = (int) (overlapWidthRatio * sliceWidth);
            yOverlap = (int) (overlapHeightRatio * sliceHeight);
            sw = sliceWidth;
            sh = sliceHeight;

        } else if (autoSlice) {
            // 自动切片模式 (根据分辨率分级)
            int[] inputParams = getAutoSliceParams(imgHeight, imgWidth);
            xOverlap = inputParams[0];
            yOverlap = inputParams[1];
            sw = inputParams[2];
            sh = inputParams[3];

        } else {
            throw new IllegalArgumentException("Invalid slice parameters");
        }
        // 生成坐标
        int ymin = 0, ymax = 0, xmin;
        // Rows and columns advance by tile size minus overlap, which must stay positive for the
        // loops to end. Each loop stops after the tile that reaches the far edge.
        while (ymax < imgHeight) {
            ymax = ymin + sh;//first ymax = sh
            xmin = 0;
            while (true) {
                int xmax = xmin + sw;
                if (xmax <= imgWidth && ymax <= imgHeight) {
                    addSlice(sliceBboxes, xmin, ymin, xmax, ymax);
                } else {
                    // 边界处理
                    int xmaxAdj = Math.min(imgWidth, xmax);
                    int ymaxAdj = Math.min(imgHeight, ymax);
                    // A tile that crosses an edge is moved back to end at the edge while keeping
                    // its full size, clamped at 0 when the image is smaller than a tile. On a 1024
                    // px width with 512 px tiles and a step of 410, the columns are 0 to 512, 410
                    // to 922, and 512 to 1024 (shifted back from 820 to 1332).
                    int xminAdj = Math.max(0, xmaxAdj - sw);
                    int yminAdj = Math.max(0, ymaxAdj - sh);
                    addSlice(sliceBboxes, xminAdj, yminAdj, xmaxAdj, ymaxAdj);
                }

                if (xmax >= imgWidth) break;
                xmin += (sw - xOverlap);
            }
            ymin += (sh - yOverlap);
        }
        return sliceBboxes;
    }

    // 自动切片逻辑
    private static int[] getAutoSliceParams(int h, int w) {
        // For example, 1920 x 1080 = 2,073,600 lies just under 2^21, so the factor is 20 and the
        // tier is medium; 4000 x 3000 gives 23 and the tier is high.
        int area = h * w;
        int resolutionFACTOR = calcResolutionFactor(area);

        if (resolutionFACTOR <= 18) {
            return getResolutionSelector("low", h, w);
        } else if (resolutionFACTOR < 21) {
            return getResolutionSelector("medium", h, w);
        } else if (resolutionFACTOR < 24) {
            return getResolutionSelector("high", h, w);
        } else {
            return getResolutionSelector("ultra-high", h, w);
        }
    }

    // 分辨率因子计算，确定分档
    private static int calcResolutionFactor(int area) {
        int exp = 0;
        while (Math.pow(2, exp) < area) exp++;
        return exp - 1;
    }

    // 切片参数选择器
    private static int[] getResolutionSelector(String resolution, int h, int w) {
        String aspectRatio = calcAspectRatioOrientation(w, h);
        return calcSliceAndOverlapParams(resolution, h, w, aspectRatio);
    }

    // 自动确定切片的大小
    private static int[] calcSliceAndOverlapParams(String resolution, int h, int w, String orientation) {
        float yOverlap, xOverlap;
        int num_y_ratio, num_x_ratio;
        int h_ratio, w_ratio;

        // Low resolution returns a whole-image tile with zero overlap, so getSliceBboxes emits a
        // single box.
        switch (resolution) {
            case "medium":
                yOverlap = 0.8f;
                xOverlap = 0.8f;
                num_y_ratio = 1;
                num_x_ratio = 1;
                break;
            case "high":
                yOverlap = 0.4f;
                xOverlap = 0.4f;
                num_y_ratio = 2;
                num_x_ratio = 2;
                break;
            case "ultra-high":
                yOverlap = 0.4f;
                xOverlap = 0.4f;
                num_y_ratio = 4;
                num_x_ratio = 4;
                break;
            default:
                // 低分辨率不切片，整图作为一块
                return new int[]{0, 0, w, h};
        }

        // Only the x count is passed, because every tier that reaches this line sets equal x and y
        // counts.
        float[] ratioAndSlice = calcRatioAndSlice(orientation, num_x_ratio, xOverlap);
        num_x_ratio = (int) ratioAndSlice[0];
        num_y_ratio = (int) ratioAndSlice[1];
        yOverlap = ratioAndSlice[2];
        xOverlap = ratioAndSlice[3];

        // For example, 1920 x 1080 at medium is horizontal, so it gets 2 columns by 1 row, tiles
        // of 960 x 1080, and overlaps of 768 and 864 px. getSliceBboxes then steps 192 px and
        // yields 6 tiles.
        h_ratio = h / num_y_ratio;
        w_ratio = w / num_x_ratio;

        return new int[]{
                (int)(w_ratio * xOverlap),
                (int)(h_ratio * yOverlap),
                w_ratio,
                h_ratio
        };
    }

    private static float[] calcRatioAndSlice(String orientation, int originalRatio, float overlap) {
        int numYRatio, numXRatio;
        float yOverlap, xOverlap;
        // The long side gets twice the tier count and the short side gets one tile, while a square
        // image gets the tier count on both sides. The array order is {x count, y count, yOverlap,
        // xOverlap}, matching how the caller unpacks it.
        switch (orientation) {
            case "vertical":
                numYRatio = originalRatio * 2;
                numXRatio = 1;
                yOverlap = overlap;
                xOverlap = overlap;
                break;
            case "horizontal":
                numYRatio = 1;
                numXRatio = originalRatio * 2;
                yOverlap = overlap;
                xOverlap = overlap;
                break;
            case "square":
                numYRatio = numXRatio = originalRatio;
                yOverlap = xOverlap = overlap;
                break;
            default:
                numYRatio = numXRatio = 1;
                yOverlap = xOverlap = 0;
        }
        // The overlaps stay fractions (0.4, 0.8), so auto-mode tiles overlap.
        return new float[]{numXRatio, numYRatio, yOverlap, xOverlap};

    }

    // 辅助方法
    private static String calcAspectRatioOrientation(int w, int h) {
        // Equal sides count as square.
        if (w < h) return "vertical";
        if (w > h) return "horizontal";
        return "square";
    }

    /**
     * The box order is xmin, ymin, xmax, ymax, which is the order sliceBitmap reads.
     */
    private static void addSlice(List<List<Integer>> list, int x1, int y1, int x2, int y2) {
        List<Integer> bbox = new ArrayList<>();
        bbox.add(x1);
        bbox.add(y1);
        bbox.add(x2);
        bbox.add(y2);
        list.add(bbox);
    }

    /**
     * Both sizes are set, so manual mode runs despite autoSlice; for 2048 x 1024 this prints 5
     * rows of 3 boxes, 15 in all.
     */
    public static void main(String[] args) {
        int height = 2048;
        int width = 1024;
        Integer sliceHeight = 512;
        Integer sliceWidth = 512;
        boolean autoSlice = true;
        float overlapHeightRatio = 0.2f;
        float overlapWidthRatio = 0.2f;

        // 测试切割
        List<List<Integer>> autoSlices = getSliceBboxes(height, width, sliceHeight, sliceWidth, autoSlice, overlapHeightRatio, overlapWidthRatio);
        for (List<Integer> slice : autoSlices){
            System.out.println(slice);
        }


    }


    //*****读取图片*****//

    /**
     * 从assets加载Bitmap（安全模式）
     * @param context 上下文对象
     * @param assetFileName assets目录下的文件名
     * @return 加载成功的Bitmap，失败时返回null
     */
    public static Bitmap loadImageFromAssets(Context context, String assetFileName) {
        // 1. 通过AssetManager打开输入流
        AssetManager assetManager = context.getAssets();
        // decodeStream returns null for data it cannot decode, so null also covers an asset that
        // opens but is not an image.
        try (InputStream inputStream = assetManager.open(assetFileName)) { // 文件名需包含扩展名
            // 2. 解码为Bitmap对象，流自动关闭
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            // 文件不存在/权限错误
            Log.e("ImageSlicer", "Error loading image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each corner box is converted to a width and height, and any box that extends past the source
     * is skipped. An IllegalArgumentException from createBitmap, such as for a zero-width box,
     * ends the whole loop and returns the tiles made so far.
     */
    public static List<Bitmap> sliceBitmap(Bitmap source, List<List<Integer>> coordinates) {
        List<Bitmap> slices = new ArrayList<>();
        try {
            for (List<Integer> coord : coordinates) {
                int x = coord.get(0);
                int y = coord.get(1);
                int width = coord.get(2) - x;
                int height = coord.get(3) - y;

                // 边界校验
                if (x < 0 || y < 0 || x + width > source.getWidth() || y + height > source.getHeight()) {
                    continue; // 跳过非法坐标
                }

                // 创建切片并加入列表
                Bitmap slice = Bitmap.createBitmap(source, x, y, width, height);
                slices.add(slice);
            }
        } catch (IllegalArgumentException e) {
            Log.e("ImageSlicer", "Invalid slice coordinates: " + e.getMessage());
        }
        return slices;
    }

    // 完整调用示例
    public static void processAssetImage(Context context, String assetFileName) {
        // 1. 加载原图
        Bitmap original = loadImageFromAssets(context, assetFileName);

        if (original == null) return;

        int height = original.getHeight();
        int width = original.getWidth();
        // With fixed 512 px sizes, getSliceBboxes runs in manual mode and the auto tiers are not
        // used.
        Integer sliceHeight = 512;
        Integer sliceWidth = 512;
        boolean autoSlice = true;
        float overlapHeightRatio = 0.2f;
        float overlapWidthRatio = 0.2f;
        // 2. 生成切片坐标
        List<List<Integer>> coordinates = getSliceBboxes(height, width, sliceHeight, sliceWidth, autoSlice, overlapHeightRatio, overlapWidthRatio);

        // 3. 执行切片
        List<Bitmap> slices = sliceBitmap(original, coordinates);

        // 4. 保存或显示切片
        saveSlicesToStorage(context, slices);
    }

    /**
     * Each tile goes to slice_<index>.jpg in the app's private files at quality 90, replacing any
     * file of that name. A failed save is logged and the next tile is still saved.
     */
    public static void saveSlicesToStorage(Context context, List<Bitmap> slices) {
        for (int i = 0; i < slices.size(); i++) {
            try {
                // 写入应用私有目录
                FileOutputStream fos = context.openFileOutput("slice_" + i + ".jpg", Context.MODE_PRIVATE);
                slices.get(i).compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (Exception e) {
                Log.e("ImageSlicer", "Save failed: " + e.getMessage());
            }
        }
    }

}
