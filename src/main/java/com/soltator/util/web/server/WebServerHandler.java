package com.soltator.util.web.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests that a {@link WebApiServer} receives under {@link #getRequestPrefix()}.
 * The request given is Jetty's own, so implementations may cast it to
 * {@link org.mortbay.jetty.Request}.
 */
public interface WebServerHandler {

    /**
     * The path under which this handler serves, e.g. "/machineRegistry"; every target passed to
     * this handler starts with it.
     */
    String getRequestPrefix();

    /**
     * @param target the full path of the request, including the request prefix
     */
    void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response);

    /**
     * @param target the full path of the request, including the request prefix
     */
    void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response);

    /**
     * Called after the server has stopped.
     */
    void stop();
}
