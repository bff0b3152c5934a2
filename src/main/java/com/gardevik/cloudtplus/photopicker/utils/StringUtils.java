package com.gardevik.cloudtplus.photopicker.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringUtils {

    /**
     * The day of a photo's date as the user's locale writes it, the text of a date title. Photos
     * with the same text share a title. A date that does not fit its format is shown as it is.
     */
    public static String getDisplayDate(Context context, String date, String format) {
        try {
            // Parsed with the default locale, as MediaStoreHelper wrote it; the long date format
            // drops the time, so one day gives one title.
            return DateFormat.getLongDateFormat(context).format(new SimpleDateFormat(format, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
