/*
 * Queries the media store for either images or videos, newest first, and groups the rows into
 * folders. The groups are keyed by bucket id, and a PhotoDirectory "all" holds every row. The
 * static entry points start the activity's loader under id 0 with a DirCallbacks. That callback
 * builds the selection from its MIME types and, when the cursor arrives, turns each row into a
 * Photo. Each Photo is added to both its folder and "all", and the list goes to the
 * PhotosResultCallback.
 */
package com.gardevik.cloudtplus.photopicker.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gardevik.cloudtplus.photopicker.entity.Photo;
import com.gardevik.cloudtplus.photopicker.entity.PhotoDirectory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the device's images or videos from the media store, newest first, through the activity's
 * LoaderManager (loader id 0), and answers with the folders, "all" first.
 */
public class MediaStoreHelper {

    /** The photos' date format; it has no characters a file name cannot hold. */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * The cursor is read by index in onLoadFinished, so the column order here must stay as it is.
     */
    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    public static void getPhotoDirs(FragmentActivity activity, Bundle args, PhotosResultCallback resultCallback) {
        // Both entry points use id 0 in the same LoaderManager, so if a loader with that id
        // already exists it is reused instead of starting a new query. The args are not read when
        // the loader is created.
        LoaderManager.getInstance(activity).initLoader(0, args, new DirCallbacks(activity, resultCallback,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"image/jpeg", "image/png"}));
    }

    public static void getVideoDirs(FragmentActivity activity, Bundle args, PhotosResultCallback resultCallback) {
        LoaderManager.getInstance(activity).initLoader(0, args, new DirCallbacks(activity, resultCallback,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"video/mp4"}));
    }

    private static class DirCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        private final Context context;
        private final PhotosResultCallback resultCallback;
        private final Uri uri;
        private final String[] mimeTypes;

        DirCallbacks(Context context, PhotosResultCallback resultCallback, Uri uri, String[] mimeTypes) {
            this.context = context;
            this.resultCallback = resultCallback;
            this.uri = uri;
            this.mimeTypes = mimeTypes;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // One "mime_type=?" per type; the types themselves go in as selection arguments.
            StringBuilder selection = new StringBuilder();
            for (int i = 0; i < mimeTypes.length; i++) {
                // Two types give "mime_type=? or mime_type=?", which matches the two selection
                // arguments passed below.
                selection.append(i == 0 ? "" : " or ").append(MediaStore.MediaColumns.MIME_TYPE).append("=?");
            }
            // Sorting by DATE_ADDED descending is what puts the newest photos first in every
            // folder.
            return new CursorLoader(context, uri, PROJECTION, selection.toString(), mimeTypes,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor produces no callback at all.
            if (data == null) {
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            PhotoDirectory all = new PhotoDirectory("all");
            Map<String, PhotoDirectory> buckets = new LinkedHashMap<>();
            // A loader can deliver the same cursor again after it was read, so reading starts over
            // from before the first row.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // DATE_ADDED is in seconds.
                Photo photo = new Photo(data.getInt(0), data.getString(1),
                        format.format(new Date(data.getLong(2) * 1000)), DATE_FORMAT);
                // Rows are grouped by bucket id, not display name, so two folders with the same
                // name stay separate. The LinkedHashMap keeps the order folders were first seen,
                // which puts the folder with the newest photo first.
                PhotoDirectory bucket = buckets.get(data.getString(3));
                if (bucket == null) {
                    bucket = new PhotoDirectory(data.getString(4));
                    buckets.put(data.getString(3), bucket);
                }
                bucket.getPhotos().add(photo);
                // The same Photo object is placed in both lists, so changes made through one list
                // show in the other.
                all.getPhotos().add(photo);
            }
            List<PhotoDirectory> directories = new ArrayList<>();
            directories.add(all);
            directories.addAll(buckets.values());
            // This runs again on each new delivery from the loader, for example after the media
            // store changes.
            resultCallback.onResultCallback(directories);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> directories);
    }
}
