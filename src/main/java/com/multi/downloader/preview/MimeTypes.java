/*
 * Maps the last extension of a file name to a MIME type through Android's MimeTypeMap.
 */
package com.multi.downloader.preview;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypes {

    /**
     * The MIME type of the file's extension, or null when it has none or the type is unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lowercased to match MimeTypeMap's keys, so "clip.MP4" looks up "mp4", and "a.tar.gz"
        // looks up only "gz".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }
}
