/*
 * Holds the picked paths, and whether they are to be moved, as static state guarded by the class
 * lock. put replaces the whole selection, and put and clear do nothing while locked, so a paste
 * can lock, read getPaths and isMove, and unlock without a new pick changing them in between.
 */
package com.multi.downloader.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The paths picked for Copy or Move on the file screen, until they are pasted. While a paste runs
 * the clipboard is locked and keeps what it holds.
 */
public final class ClipBoard {

    private static final List<String> paths = new ArrayList<String>();
    private static boolean move;
    private static boolean locked;

    public static synchronized void put(boolean isMove, String... files) {
        if (!locked) {
            paths.clear();
            Collections.addAll(paths, files);
            move = isMove;
        }
    }

    public static synchronized String[] getPaths() {
        // Returns a new array, so callers cannot change the list held here.
        return paths.toArray(new String[0]);
    }

    public static synchronized boolean isEmpty() {
        return paths.isEmpty();
    }

    public static synchronized boolean isMove() {
        return move;
    }

    public static synchronized void lock() {
        locked = true;
    }

    public static synchronized void unlock() {
        locked = false;
    }

    public static synchronized void clear() {
        if (!locked) {
            paths.clear();
            move = false;
        }
    }
}
