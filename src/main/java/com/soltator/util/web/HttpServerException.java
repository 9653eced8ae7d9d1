/*
 * Unchecked wrapper for an HTTP error response that also carries its numeric status; WebApiClient
 * raises it for 5xx statuses and keeps the HttpResponseException as the cause.
 */
package com.soltator.util.web;

import org.apache.http.client.HttpResponseException;

public class HttpServerException extends RuntimeException {

    private static final long serialVersionUID = 4388903716605612155L;

    private final int statusCode;
    
    public HttpServerException(String msg, HttpResponseException cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public HttpServerException(HttpResponseException cause, int statusCode) {
        super(cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
