package com.gardevik.cloudtplus.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies src to dst, replacing dst.
     */
    public static void copy(File src, File dst) throws IOException {
        // A file with the same name at dst is overwritten. java.nio.file needs Android API level
        // 26.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the file into the public pictures folder and returns the copy.
     */
    public static File copytoAlbum(File src) throws IOException {
        File dst = new File(albumDir(), src.getName());
        copy(src, dst);
        return dst;
    }

    /**
     * Downloads the http(s) file into the public pictures folder and returns the copy.
     */
    public static File copytoAlbumForhttp(String url) throws IOException {
        // The name keeps any query: a URL ending in /a.jpg?x=1 gives a.jpg?x=1. Same names replace
        // each other in the album.
        File dst = new File(albumDir(), getFileName(url));
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dst;
    }

    /**
     * The part of the path after its last '/'.
     */
    public static String getFileName(String path) {
        // Without a '/', -1 + 1 = 0 keeps the whole string; a trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static File albumDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder when missing; an existing one is left as it is.
        dir.mkdirs();
        return dir;
    }
}
