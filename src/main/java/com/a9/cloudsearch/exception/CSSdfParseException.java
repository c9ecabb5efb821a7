package com.a9.cloudsearch.exception;

/**
 * Thrown when an SDF batch cannot be read or is not valid SDF.
 */
public class CSSdfParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message What is wrong with the batch.
     */
    public CSSdfParseException(final String message) {
        super(message);
    }

    /**
     * @param message What is wrong with the batch.
     * @param cause The error of the underlying reader.
     */
    public CSSdfParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
