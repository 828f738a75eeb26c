/*
 * A checked exception that carries only a message and adds no fields.
 */
package com.multi.downloader.error;

public class FileAlreadyExistException extends Exception {

    public FileAlreadyExistException(String message) {
        super(message);
    }
}
