/*
 * Stores and loads whole strings as UTF-8 in files resolved against Context.getFilesDir(), where
 * fileName may include subdirectories. Both methods print and swallow I/O errors, so a failed
 * write is silent and a failed read looks the same as a missing file.
 */
package com.calnotix.callkit.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files under the app's internal files directory.
 */
public class FileUtils {

    /**
     * Replaces the file, making its parent directories first.
     */
    public static void writeDataToFile(Context context, String fileName, String data) {
        File file = new File(context.getFilesDir(), fileName);
        try {
            // The result is ignored, because false also means the directories already exist.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so the new data replaces the old
            // content instead of being appended.
            OutputStream out = new FileOutputStream(file);
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    public static String readFromFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // A single read may return fewer bytes than requested, so this loops until the buffer
            // is full or the stream ends early. Only the bytes actually read are decoded.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
