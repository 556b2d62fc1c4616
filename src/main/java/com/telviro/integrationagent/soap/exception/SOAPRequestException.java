package com.telviro.integrationagent.soap.exception;

/**
 * Thrown when a SOAP request cannot be loaded or sent, or when the service answers with an error.
 */
public class SOAPRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public SOAPRequestException(Throwable cause) {
        super(cause);
    }

    public SOAPRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
