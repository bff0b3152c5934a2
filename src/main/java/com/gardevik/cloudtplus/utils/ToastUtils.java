package com.gardevik.cloudtplus.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * All methods share one Toast, so a new message replaces the text of the one on screen instead of
 * queueing another.
 */
public class ToastUtils {
	private static Toast toast = null;
	
	public static void showShort(Context context, CharSequence text) {
		// The duration and Context are fixed when the Toast is first made; later calls only change
		// the text, so the first call's duration is kept.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void showShort(Context context, int stringId) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(stringId);
		}
		toast.show();
	}

	public static void showLong(Context context, CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void showLong(Context context, int stringId) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, Toast.LENGTH_LONG);
		} else {
			toast.setText(stringId);
		}
		toast.show();
	}

	public static void show(Context context, CharSequence text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void show(Context context, int stringId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, duration);
		} else {
			toast.setText(stringId);
		}
		toast.show();
	}

	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

}
