package com.vmware.vsync.exceptions;

/**
 * An argument lies outside the values allowed.
 */
public class ArgumentOutOfRangeException extends ArgumentException {

    private static final long serialVersionUID = 1L;

    public ArgumentOutOfRangeException(String message) {
        super(message);
    }
}
