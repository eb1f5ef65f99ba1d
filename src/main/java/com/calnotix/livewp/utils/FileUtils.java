/*
 * Reads and writes whole files as strings, either by full path or by a name under the app's
 * private files directory, and reads assets the same way. Every string reader goes through
 * readStringFromStream, which reads the stream to its end and closes it. Readers return null when
 * the file is missing or reading fails, the writer returns false on failure, and errors are only
 * printed.
 */
package com.calnotix.livewp.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtils {

    public static String readFromFile(Context cxt, String fileName) {
        // Resolves the name under getFilesDir(); for example, "cfg.json" becomes the files
        // directory path followed by "/cfg.json".
        return readFromFile(cxt.getFilesDir().getAbsolutePath() + "/" + fileName);
    }

    public static String readFromFile(String fullPath) {
        File file;
        InputStream inputStream;
        String val = null;
        try {
            file = new File(fullPath);
            // A missing file gives null without an exception, the same result as a failed read.
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                val = readStringFromStream(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static String readFromAsset(Context cxt, String fullPath) {
        InputStream inputStream;
        String val = null;
        try {
            // The path here is relative to the app's assets, not the file system.
            inputStream = cxt.getAssets().open(fullPath);
            val = readStringFromStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static boolean writeDataToFile(Context cxt, String fileName, String data) {
        return writeDataToFile(cxt.getFilesDir().getAbsolutePath() + "/" + fileName, data);
    }

    /**
     * Any existing file at fullPath is replaced. getBytes uses the platform default charset, the
     * same one readStringFromStream decodes with. Returns false when the data was not saved.
     */
    public static boolean writeDataToFile(String fullPath, String data) {
        File file = new File(fullPath);
        OutputStream outputStream;
        try {
            // mkdirs creates the target path itself as a directory, along with any missing
            // parents. delete then removes that last, empty directory, or an existing file at the
            // path, leaving only the parents. For "/a/b/c.txt" this leaves /a/b in place and no
            // c.txt.
            file.mkdirs();
            file.delete();
            outputStream = new FileOutputStream(file);
            try {
                outputStream.write(data.getBytes());
            } finally {
                // Closing in finally releases the file even when write throws; the exception then
                // reaches the outer catch and false is returned.
                outputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isFileExists(Context cxt, String fileName) {
        return isFileExists(cxt.getFilesDir().getAbsolutePath()+"/"+fileName);
    }

    public static boolean isFileExists(String fullPath) {
        return new File(fullPath).exists();
    }

    public static String readStringFromStream(InputStream is) throws IOException {
        // Decodes the bytes with the platform default charset.
        return new String(readBytesFromStream(is));
    }

    public static byte[] readBytesFromStream(InputStream is) throws IOException {
        // available() need not be the whole length, nor one read fill the buffer: read to the end.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, len);
            }
        } finally {
            // The stream is closed here even when a read throws, so callers must not use it again.
            is.close();
        }

        return data.toByteArray();
    }

    public static boolean deleteFile(Context cxt, String filePath) {
        // Here getFilesDir() is joined as a File, whose string form is its path.
        return deleteFile(cxt.getFilesDir() + "/" + filePath);
    }

    public static boolean deleteFile(String fullPath) {
        return new File(fullPath).delete();
    }
}
