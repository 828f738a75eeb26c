/*
 * File helpers for pasting. They copy a file into a folder under its own name, move it by renaming
 * or else by copying and deleting, and ask the media scanner to index paths. Copy and move report
 * failure by returning false rather than throwing.
 */
package com.multi.downloader.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleUtils {

    public static boolean copyToDirectory(String path, String dir) {
        File source = new File(path);
        File target = new File(dir, source.getName());
        if (target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            return false; // opening the target would empty the source
        }
        // try-with-resources closes both streams even when a read or a write fails; an existing
        // target file is overwritten.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames the file into dir; across file systems it is copied and the source deleted.
     */
    public static boolean moveToDirectory(String path, String dir) {
        File source = new File(path);
        // renameTo fails across storage volumes, for example, and then the copy below is used
        // instead.
        if (source.renameTo(new File(dir, source.getName()))) {
            return true;
        }
        // The source is deleted only after a successful copy, so a failed move keeps the original.
        return copyToDirectory(path, dir) && source.delete();
    }

    public static void requestMediaScanner(Context context, File[] files) {
        if (context == null || files == null) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        // Passing null MIME types lets the scanner work them out; no callback is needed.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
