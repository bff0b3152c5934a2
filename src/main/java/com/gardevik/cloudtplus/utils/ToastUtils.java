/*
 * Shows short or long messages through a single Toast kept in a static field, so each call
 * replaces the text and duration of the toast on screen instead of queueing a new one. All six
 * show methods share this create-or-update pattern, and hideToast cancels the current toast.
 */
package com.gardevik.cloudtplus.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * This stays null until the first show call and is then reused for the life of the process,
	 * including after hideToast.
	 */
	private static Toast toast = null;
	
	public static void showShort(Context context, CharSequence text) {
		// The Context is fixed when the Toast is first made; later calls change its text and
		// duration.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	public static void showShort(Context context, int stringId) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(stringId);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	public static void showLong(Context context, CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	public static void showLong(Context context, int stringId) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, Toast.LENGTH_LONG);
		} else {
			toast.setText(stringId);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	/**
	 * duration takes the same values as Toast.makeText, such as Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void show(Context context, CharSequence text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void show(Context context, int stringId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, stringId, duration);
		} else {
			toast.setText(stringId);
			toast.setDuration(duration);
		}
		toast.show();
	}

	/**
	 * Does nothing before the first show; the cancelled Toast stays in the field and is reused by
	 * the next show call.
	 */
	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

}
