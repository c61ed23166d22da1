package com.galdafen.cltk.core.source.dom;

/**
 * Indicates DOM access error.
 */
public class DOMAccessException extends Exception {
    /**
     * Fixed serialization id for this exception class.
     */
    private static final long serialVersionUID = -509761616789364298L;

    /**
     * Constructs access exception with detail message.
     * 
     * @param message detail message
     */
    public DOMAccessException(String message) {
        super(message);
    }
}
