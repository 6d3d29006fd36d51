/*
 * Measures and empties the app cache directory by walking its file tree recursively. sizeOf adds
 * up the lengths of every file below a node, and delete removes each node's children before the
 * node itself.
 */
package com.galdeza.theater.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

public class CacheUtils {

    // Size of the app cache directory in MB, e.g. "12.3M".
    public static String getCacheSize(Context context) {
        // Bytes are divided by 1024 twice to get MB. For example, 12,897,485 bytes gives about
        // 12.3 and shows as "12.3M". The "0.#" pattern drops a trailing zero, so exactly 5 MB
        // shows as "5M".
        return new DecimalFormat("0.#").format(sizeOf(context.getCacheDir()) / 1024.0 / 1024.0) + "M";
    }

    public static void clearCache(Context context) {
        // Only the directory's contents are removed, and the cache directory itself stays.
        // listFiles returns null on an I/O error, and then nothing is deleted.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, so that node counts
        // as its own length.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because File.delete fails on a directory that is not empty.
        file.delete();
    }
}
