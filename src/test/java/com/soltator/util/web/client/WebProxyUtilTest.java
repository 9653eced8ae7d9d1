/*
 * Tests WebProxyUtil against a local HttpServer that echoes each request back as a JSON list of
 * method, path and parameters. The server starts on a free port before each test and stops after
 * it. The tests check that queries encode their parameters, that posts send them as a form body,
 * that absent or empty results give null, and that a 500 status raises HttpServerException.
 */
package com.soltator.util.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebProxyUtilTest {

    private HttpServer server;
    private WebProxyUtil util;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the client is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // echoes method, path and query or form body as a JSON list; /fail gives a 500
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1;) body.write(b);
                String path = ex.getRequestURI().getPath();
                // GET parameters arrive still percent-encoded in the raw query, while other
                // methods carry them in the body.
                String params = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body.toString("UTF-8");
                byte[] reply = path.equals("/empty") ? new byte[0]
                        : new Gson().toJson(new String[] {ex.getRequestMethod(), path, params}).getBytes("UTF-8");
                // A length of -1 tells HttpServer that no body follows, which is how /empty
                // replies.
                ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, reply.length == 0 ? -1 : reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        server.start();
        util = new WebProxyUtil("http://127.0.0.1:"+server.getAddress().getPort(), new Gson(),
                new CredentialsConfig("u", "p", AuthenticationMethod.DEFAULT_REALM, AuthenticationMethod.DIGEST));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void queriesAndPostsDecodeJsonResults() {
        Type listType = new TypeToken<List<String>>(){}.getType();
        List<String> got = util.query("/q", Collections.singletonMap("id", "{\"a\":1}"), listType);
        assertEquals("GET", got.get(0));
        // The JSON text is percent-encoded in the query, so its braces, quotes and colon become
        // escapes.
        assertEquals("id=%7B%22a%22%3A1%7D", got.get(2));
        List<String> posted = util.post("/p", Collections.singletonMap("k", "v"), listType);
        assertEquals("[POST, /p, k=v]", posted.toString());
        // With a null result type nothing is decoded and null comes back.
        assertNull(util.post("/p", (Type) null));
        // An empty reply body gives null instead of a decoding failure.
        assertNull(util.post("/empty", listType));
    }

    @Test(expected=HttpServerException.class)
    public void serverErrorPropagatesUnchecked() {
        util.query("/fail", String.class);
    }
}
