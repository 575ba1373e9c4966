package com.samsung.ssl.chordservice.services;

/**
 * This is thrown when a service is not able to start.
 */
public class ServiceStartException extends Exception {

    private static final long serialVersionUID = 1L;
    private String mMessage;

    /**
     * Creates a service start exception
     * 
     * @param message
     * @param e
     */
    public ServiceStartException(String message, Exception e) {
        // The message is read back through getMessage and the cause through getCause.
        super(message, e);
    }

    /**
     * With only a cause, getMessage returns the cause's toString, or null for a null cause.
     */
    public ServiceStartException(Exception e) {
        super(e);
    }

    public ServiceStartException(String message) {
        super(message);
    }
}
