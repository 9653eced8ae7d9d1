/*
 * Wraps a WebApiClient built from a URL and credentials, and turns its callback-style calls into
 * return values. Each query or post makes a fresh ResponseHolder and hands it to the client as the
 * reader. Afterwards it decodes whatever string the holder captured, using the shared Gson, into
 * the caller's type. Because each call has its own holder, calls never share response state.
 */
package com.soltator.util.web.client;

import com.soltator.util.Loggers;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls a JSON web API through a {@link WebApiClient}: sends a GET query or a POST request to a
 * path, and decodes the JSON response with the given Gson into the requested type.
 * <p>
 * A null result type, or an empty response, gives null. Failures come from the client, unchecked:
 * UrlUnreachableException, InvalidCredentialsException, HttpServerException and so on.
 */
public class WebProxyUtil {

    private static final Logger LOG = Loggers.getLogger(WebProxyUtil.class);

    /** Socket (read) timeout when none is given: 0 means none, as calls may block server-side. */
    public static final int DEFAULT_SOCKET_TIMEOUT = 0;

    private final Gson gson;
    private final WebApiClient client;

    public WebProxyUtil(String url, Gson gson, CredentialsConfig creds) {
        this(url, gson, creds, DEFAULT_SOCKET_TIMEOUT);
    }

    public WebProxyUtil(URL url, Gson gson, CredentialsConfig creds, int socketTimeout) {
        this(url.toString(), gson, creds, socketTimeout);
    }

    private WebProxyUtil(String url, Gson gson, CredentialsConfig creds, int socketTimeout) {
        this.gson = gson;
        // The credentials are unpacked here, so a null creds fails at construction with a
        // NullPointerException.
        this.client = new WebApiClient(url, creds.getUsername(), creds.getPassword(), creds.getRealm(), creds.getAuthMethod(), socketTimeout);
    }

    public <T> T query(String path, Type resultType) {
        return query(path, Collections.<String,String>emptyMap(), resultType);
    }

    public <T> T query(String path, Map<String, String> params, Type resultType) {
        ResponseHolder response = new ResponseHolder();
        client.query(new WebApiClient.WebApiSimpleRequest(path, params), response);
        // If the client never calls the reader, response stays null and the result is null.
        return decode(path, response.response, resultType);
    }

    public <T> T post(String path, Type resultType) {
        return post(path, Collections.<String,String>emptyMap(), resultType);
    }

    public <T> T post(String path, Map<String, String> params, Type resultType) {
        return post(new WebApiClient.WebApiSimpleRequest(path, params), resultType);
    }

    public <T> T post(WebApiClient.WebApiPostRequest req, Type resultType) {
        ResponseHolder response = new ResponseHolder();
        client.execute(req, response);
        // The request's URL, not a path, labels the logged response.
        return decode(req.getUrl(), response.response, resultType);
    }

    /** Posts the request and ignores any response. */
    public void post(WebApiClient.WebApiPostRequest req) {
        // With a null reader no holder is made and nothing is decoded.
        client.execute(req, null);
    }

    private <T> T decode(String path, String response, Type resultType) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Response from "+path+": "+response);
        // A blank or whitespace-only body, or a null type, gives null before Gson is asked, so a
        // null type discards even a non-empty body.
        if (resultType == null || response == null || response.trim().length() == 0) {
            return null;
        }
        // The cast to T is unchecked here, so a mismatch between resultType and T shows up as a
        // ClassCastException where the caller uses the result.
        return gson.<T>fromJson(response, resultType);
    }

    private static class ResponseHolder implements WebApiClient.WebApiReader {
        private String response;

        @Override
        public void onResponse(String response) {
            this.response = response;
        }
    }
}
