package com.telvatec.common.payload;

/**
 * Exception thrown while handling or applying templates
 */
public class InvalidTemplateException extends Exception {
    InvalidTemplateException(String message) {
        super(message);
    }

    InvalidTemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
