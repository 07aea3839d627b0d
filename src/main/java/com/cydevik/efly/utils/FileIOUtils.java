package com.cydevik.efly.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads whole files; a file that cannot be read gives null.
 */
public class FileIOUtils {

    public static byte[] readFile2BytesByStream(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            CLogger.e("FileIOUtils", "read failed: " + e.getMessage());
            return null;
        }
    }

    /** The file's text as UTF-8. */
    public static String readFile2String(String path) {
        byte[] bytes = readFile2BytesByStream(new File(path));
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
