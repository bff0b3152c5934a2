/*
 * Builds new or copied bitmaps with a watermark image or a line of text drawn at a corner or the
 * centre, joins two bitmaps vertically, rescales bitmaps, shrinks an image file on disk until it
 * fits a size limit, and makes a still for a video. The corner methods turn dp paddings into
 * pixels with dp2px and work out the drawing origin. They then hand that origin to
 * createWaterMaskBitmap or drawTextToBitmap, which do the canvas work. reduceImageFile scales
 * repeatedly with scaleWithWH and overwrites the file through saveBitmap. createVideoFirstImage
 * takes a frame from getVideoFristImage, overlays an app drawable on it and writes a JPEG.
 */
package com.gardevik.cloudtplus.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.gardevik.cloudt.countapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bither.util.NativeUtil;

public class ImageUtil {

	/** Watermark at the upper left corner, paddings in dp */
	public static Bitmap createWaterMaskLeftTop(Context context, Bitmap src,
			Bitmap watermark, int paddingLeft, int paddingTop) {
		// Both paddings are converted to pixels here, because createWaterMaskBitmap takes raw
		// pixel offsets.
		return createWaterMaskBitmap(src, watermark, dp2px(context, paddingLeft), dp2px(context, paddingTop));
	}

	/**
	 * Create watermark images
	 */
	public static Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		// The drawing goes onto a fresh ARGB_8888 bitmap of the source size, so the source is left
		// unchanged and any part of the watermark past the edges is clipped.
		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);
		// The watermark is drawn after the source so it lies on top; paddingLeft and paddingTop
		// are the pixel coordinates of its top-left corner.
		cv.drawBitmap(watermark, paddingLeft, paddingTop, null);
		cv.save();
		cv.restore();
		return newb;
	}

	public static Bitmap concatVertical(Bitmap src, Bitmap appended) {
		if (src == null) {
			return null;
		}
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int appendedHeight = appended.getHeight();

		// The result keeps the source width, so a wider appended bitmap is clipped on the right
		// and a narrower one leaves transparent pixels.
		Bitmap newb = Bitmap.createBitmap(srcWidth, srcHeight + appendedHeight, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);
		// Drawing at y = srcHeight starts the appended bitmap right below the source.
		cv.drawBitmap(appended, 0, srcHeight, null);
		cv.save();
		cv.restore();
		return newb;
	}

	/**
	 * Right lower corner of the watermark picture
	 */
	public static Bitmap createWaterMaskRightBottom(Context context, Bitmap src,
			Bitmap watermark, int paddingRight, int paddingBottom) {
		// x is measured back from the right edge. For a 1080 px wide source, a 200 px watermark
		// and 10 dp at density 3.0 (30 px), x = 1080 - 200 - 30 = 850. y is found the same way
		// from the bottom.
		return createWaterMaskBitmap(src, watermark, src.getWidth() - watermark.getWidth() - dp2px(context,paddingRight),
				src.getHeight() - watermark.getHeight() - dp2px(context, paddingBottom));
	}

	/**
	 * Top right corner
	 */
	public static Bitmap createWaterMaskRightTop(Context context, Bitmap src,
			Bitmap watermark, int paddingRight, int paddingTop) {
		return createWaterMaskBitmap(src, watermark, src.getWidth() - watermark.getWidth() - dp2px(context,paddingRight),
				dp2px(context,paddingTop));
	}

	/**
	 * Left down
	 */
	public static Bitmap createWaterMaskLeftBottom(Context context, Bitmap src,
			Bitmap watermark, int paddingLeft, int paddingBottom) {
		return createWaterMaskBitmap(src, watermark, dp2px(context,paddingLeft), src.getHeight()
				- watermark.getHeight() - dp2px(context,paddingBottom));
	}

	/**
	 * Center
	 */
	public static Bitmap createWaterMaskCenter(Bitmap src, Bitmap watermark) {
		// Integer division centres the watermark, rounding down by up to one pixel; a watermark
		// larger than the source gets negative offsets and is clipped on both sides.
		return createWaterMaskBitmap(src, watermark, (src.getWidth() - watermark.getWidth()) / 2,
				(src.getHeight() - watermark.getHeight()) / 2);
	}

	/**
	 * Draw text to the upper left corner
	 */
	public static Bitmap drawTextToLeftTop(Context context, Bitmap src, String text, int textSize, int color, int paddingLeft, int paddingTop) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// Text size is given in dp, like the paddings.
		paint.setTextSize(dp2px(context,textSize));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// drawText takes y as the baseline, so bounds.height() is added to keep the text below the
		// top padding instead of rising above it.
		return drawTextToBitmap(context, src, text, paint, bounds, dp2px(context,paddingLeft),
				dp2px(context,paddingTop) + bounds.height());
	}

	/**
	 * To draw text to the lower right corner
	 */
	public static Bitmap drawTextToRightBottom(Context context, Bitmap src, String text, int textSize, int color,
			int paddingRight, int paddingBottom) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(dp2px(context,textSize));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Here the baseline sits paddingBottom above the bottom edge, so descenders can reach into
		// the padding.
		return drawTextToBitmap(context, src, text, paint, bounds,
				src.getWidth() - bounds.width() - dp2px(context,paddingRight),
				src.getHeight() - dp2px(context,paddingBottom));
	}

	/**
	 * Draw text to the upper right corner
	 */
	public static Bitmap drawTextToRightTop(Context context, Bitmap src, String text, int textSize, int color,
			int paddingRight, int paddingTop) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(dp2px(context,textSize));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return drawTextToBitmap(context, src, text, paint, bounds,
				src.getWidth() - bounds.width() - dp2px(context,paddingRight),
				dp2px(context,paddingTop) + bounds.height());
	}

	/**
	 * Use canvas to draw text to the lower left corner
	 */
	public static Bitmap drawTextToLeftBottom(Context context, Bitmap src, String text, int textSize, int color,
			int paddingLeft, int paddingBottom) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(dp2px(context,textSize));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return drawTextToBitmap(context, src, text, paint, bounds, dp2px(context,paddingLeft), src.getHeight()
				- dp2px(context,paddingBottom));
	}

	/**
	 * Use canvas to draw words in the center of the canvas
	 */
	public static Bitmap drawTextToCenter(Context context, Bitmap src, String text, int textSize, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(dp2px(context,textSize));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// A baseline at (height + textHeight) / 2 centres the text: for a 100 px tall source and
		// 20 px of text height the baseline is 60, so the glyphs span about 40 to 60.
		return drawTextToBitmap(context, src, text, paint, bounds, (src.getWidth() - bounds.width()) / 2,
				(src.getHeight() + bounds.height()) / 2);
	}

	/**
	 * Draws the text on a mutable copy of the bitmap at the given position
	 */
	private static Bitmap drawTextToBitmap(Context context, Bitmap src, String text, Paint paint, Rect bounds,
			int paddingLeft, int paddingTop) {
		// Bitmap.getConfig() can return null for some bitmaps, hence the ARGB_8888 fallback below.
		Bitmap.Config bitmapConfig = src.getConfig();
		paint.setDither(true); 
		paint.setFilterBitmap(true); 
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// copy with true yields a mutable bitmap, which Canvas needs; the caller's bitmap is not
		// drawn on.
		src = src.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(src);
		canvas.drawText(text, paddingLeft, paddingTop, paint); 
		return src;

	}

	/**
	 * Scales the bitmap to the given width and height
	 */
	public static Bitmap scaleWithWH(Bitmap bitmap, double newWidth, double newHeight) {
		// With a zero target size or a null bitmap, the input itself is returned, not a copy.
		if (newWidth == 0 || newHeight == 0 || bitmap == null) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each scale factor is target size over current size, so going from 1000 to 500 px gives
		// 0.5. The true flag passed to createBitmap turns on filtering.
		matrix.postScale((float) (newWidth / w), (float) (newHeight / h));
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * Convert dp to px values to ensure that the size of the control is shown in the same size in different screen resolutions.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
		// 2.75 is 27.5 + 0.5 = 28.0, giving 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Compress the image
	 * @param imgPath The source file path
	 * @param sizeOfKB The compressed image size
	 * @param percent The compressed image quality
	 * @throws IOException
	 */
	public static void reduceImageFile(String imgPath, double sizeOfKB, final double percent) throws IOException {
		// The bitmap is decoded once, and every pass scales this same bitmap rather than the last
		// file written. A null result returns without touching the file.
		Bitmap bitmap = NativeUtil.getBitmapFromFile(imgPath);
		if (bitmap == null) {
			return;
		}
		Bitmap targetBitmap;
		double percentTemp = percent;
		// Quality is clamped to 0.5 to 1, so compress receives 50 to 100.
		if (percentTemp > 1) {
			percentTemp = 1;
		} else if (percentTemp < 0.5) {
			percentTemp = 0.5;
		}
		float scale = 1.0f;
		File imgFile = new File(imgPath);
		// The limit is in KB, so sizeOfKB 200 means 204800 bytes. The length is read from disk
		// after each overwrite, so the loop ends once the written file fits.
		while (imgFile.exists() && imgFile.length() > sizeOfKB * 1024.0) {
			// The first pass uses scale 1.0, so it only recompresses at the chosen quality before
			// any shrinking.
			targetBitmap = scaleWithWH(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			// Only the path suffix picks the format. PNG is lossless, so for .png paths only the
			// scale steps reduce the size.
			if (imgPath.endsWith("png")) {
				// Save the compressed image, quality = percent * 100
				saveBitmap(targetBitmap, imgPath, Bitmap.CompressFormat.PNG, (int) (percentTemp * 100));
			} else {
				saveBitmap(targetBitmap, imgPath, Bitmap.CompressFormat.JPEG, (int) (percentTemp * 100));
			}
			// createBitmap can hand back the source itself when nothing changes, so only a
			// distinct scaled copy is recycled here; the source is recycled after the loop.
			if (targetBitmap != bitmap) {
				targetBitmap.recycle();
			}

			// Shrink in steps of 0.1, then in steps of 0.01 near zero
			double nextScale = scale - 0.1;
			if (nextScale > 0) {
				scale = (float) nextScale;
			} else {
				scale = (float) (scale - 0.01);
			}
			// When the scale runs out, the method returns and the file stays as the last pass
			// wrote it.
			if (scale <= 0) {
				return;
			}
			imgFile = new File(imgPath);
		}
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) throws IOException {
		File file = new File(path);
		// Opening the stream truncates any existing file at path, so the image is replaced in
		// place.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(format, quality, fos);
		} finally {
			// Flush and close run even when compress throws.
			fos.flush();
			fos.close();
		}
	}

	/**
	 * Draws the record icon over the first frame of the video and saves it to the file
	 */
	public static void createVideoFirstImage(Context ctx, String videoPath, File file) throws Exception {
		Bitmap b = getVideoFristImage(videoPath);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Canvas canvas = new Canvas(b);
		// The drawable is centred with integer division, as in createWaterMaskCenter.
		Bitmap waterBit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.__record_video);
		int waterW = waterBit.getWidth();
		int waterH = waterBit.getHeight();
		Paint paint = new Paint();
		canvas.drawBitmap(waterBit, (b.getWidth() - waterW) / 2, (b.getHeight() - waterH) / 2, paint);
		// The frame is compressed to memory at quality 100 and then written in one go; the file
		// stream is closed even if the write fails.
		b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baos.toByteArray());
		} finally {
			fos.close();
		}

		// The media-scan broadcast lets the system media store pick up the new file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		ctx.sendBroadcast(intent);

	}

	public static Bitmap getVideoFristImage(String videoPath) throws IOException {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(videoPath);
			// OPTION_CLOSEST asks for the frame nearest that time, which need not be a key frame.
			return media.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);// Frame at 1 ms
		} finally {
			// release() runs in finally, so the retriever is freed even when setDataSource throws.
			media.release();
		}
	}
}
