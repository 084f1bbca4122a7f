package com.jalvelio.util;

/**
 * An exception carrying a native (Win32) error code.
 */
public class ErrorCodeException extends Exception {

    private int errorCode;

    public ErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
