package com.cydevik.efly.utils;

import java.io.File;

/**
 * File helpers of the web screens and the unzip.
 */
public class CFileUtils {

    /** The last part of a path or URL, e.g. "a/b/c.mp3?x=1" gives "c.mp3". */
    public static String getFileNameFromUrl(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Deletes a file, or a folder with all it holds; false when there was nothing to delete. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && delete(file);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).isFile();
    }
}
