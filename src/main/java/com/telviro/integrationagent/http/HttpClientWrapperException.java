package com.telviro.integrationagent.http;

/**
 * Thrown when a server answers with a status other than 2xx. It carries the reply body, if any.
 */
public class HttpClientWrapperException extends Exception {
    private static final long serialVersionUID = 1L;

    private String httpResponse;

    public HttpClientWrapperException(String message, String httpResponse) {
        super(message);
        this.httpResponse = httpResponse;
    }

    public String getHttpResponse() {
        return httpResponse;
    }
}
