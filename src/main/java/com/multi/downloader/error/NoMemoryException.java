/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.multi.downloader.error;

public class NoMemoryException extends Exception {

    public NoMemoryException(String message) {
        super(message);
    }
}
