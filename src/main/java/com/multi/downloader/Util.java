/*
 * Static helpers that classify a URL by its extension and derive a file name from its last path
 * segment. The MIME checks use Android's MimeTypeMap. getMimeTypeVideo falls back to substring
 * matching on the file name when the map gives no type or no video match. The stricter checks
 * return false in those cases.
 */
package com.multi.downloader;

import android.util.Log;
import android.webkit.MimeTypeMap;

public class Util {

    /**
     * Returns true when the mapped MIME type contains "video" or the extension contains mov, mp4,
     * flv, swf or ogg. Otherwise it defers to getFileExtensionVideoFromUrl.
     */
    public static boolean getMimeTypeVideo(String url) {
        boolean bRet = false;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);

            if (type != null) {

                // The extension list is tested only when the map returned a type, so an extension
                // with no mapping can match only through the fallback's five names.
                if (type.toLowerCase().contains("video") || extension.toLowerCase().contains("mov")
                        || extension.toLowerCase().contains("mp4") || extension.toLowerCase().contains("flv")
                        || extension.toLowerCase().contains("swf") || extension.toLowerCase().contains("ogg")
                    )
                    bRet = true;
                else
                    bRet = getFileExtensionVideoFromUrl(url);
            } else {
                bRet = getFileExtensionVideoFromUrl(url);
            }
        } else {
            bRet = getFileExtensionVideoFromUrl(url);
        }
        return bRet;
    }

    /**
     * Strict variant: true only when the mapped MIME type contains "video". There is no extension
     * list and no fallback.
     */
    public static boolean getMimeTypeVideo2(String url) {
        boolean bRet = false;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);

            if (type != null) {
                if (type.toLowerCase().contains("video")
                    )
                    bRet = true;
            }
        }
        return bRet;
    }


    /**
     * Example: a ".pdf" URL maps to "application/pdf" and gives true. An unmapped extension gives
     * false.
     */
    public static boolean getMimeTypeFile(String url) {
        boolean bRet = false;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);

            if (type != null) {
                if (type.toLowerCase().contains("application")) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }


    /**
     * Same naming rule as DownloadService. "clip.mp4" stays "clip.mp4", while "a.b.webm" becomes
     * "a_b_webm.mp4".
     */
    public static String getFileNameFromUrl(String url) {
        int lastIndex = url.lastIndexOf("/");

        String file_name = url.substring(lastIndex + 1);

        lastIndex = file_name.indexOf("?");
        if(lastIndex > 0) {
            file_name = file_name.substring(0, lastIndex);
        }

          if (!file_name.contains(".mp4") && !file_name.contains(".mov") && !file_name.contains(".3gp")
                && !file_name.contains(".avi") && !file_name.contains(".flv")
            ) {
            if (file_name.contains(".")) {
                file_name = file_name.replace(".", "_");
            }

            file_name = file_name + ".mp4";
        }

        return file_name;
    }

    /**
     * Only strips the path and the query, with no extension rewrite. It is used for the suggested
     * name in the download dialog.
     */
    public static String getFileNameFromUrl2(String url) {
        int lastIndex = url.lastIndexOf("/");
        String file_name = url.substring(lastIndex + 1);

        lastIndex = file_name.indexOf("?");
        if(lastIndex > 0) {
            file_name = file_name.substring(0, lastIndex);
        }
        return file_name;
    }


    /**
     * Uses contains rather than endsWith, so "x.mp4.txt" counts as video. The query is removed
     * first, so "a.php?f=b.mp4" does not count.
     */
    public static boolean getFileExtensionVideoFromUrl(String url) {
        boolean bRet = false;
        int lastIndex = url.lastIndexOf("/");
        String file_name = url.substring(lastIndex + 1);

        lastIndex = file_name.indexOf("?");
        if(lastIndex > 0) {
            file_name = file_name.substring(0, lastIndex);
        }
        Log.e("test", "file_name : " + file_name);
        if (file_name.contains(".mp4") || file_name.contains(".mov") || file_name.contains(".3gp")
                || file_name.contains(".avi") || file_name.contains(".flv")
        ) {
            bRet = true;
        }
        return  bRet;

    }
}
