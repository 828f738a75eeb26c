/*
 * Tells whether a string is null or has length zero.
 */
package com.multi.downloader.utils;

public class TextUtils {

    public static boolean isEmpty(String str) {
        return (str == null) || str.equals("");
    }
}
