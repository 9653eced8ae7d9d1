/*
 * Starts a WebApiServer on a free local port with one echo handler under /api and a chosen
 * security handler, then calls it through WebApiClient. Security comes from a realm user file with
 * role constraints, from a username and password list, or from a Jetty SecurityHandler with no
 * constraints. Refusals are checked by the HTTP status in the client's exception chain or by the
 * type of the credentials exception.
 */
package com.soltator.util.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltator.util.io.StreamUtils;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.WebApiClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.security.SecurityHandler;

public class WebApiServerTest {

    private static final String REALM = "test-realm";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so that tearDown can stop whatever server a test started, even one that
     * failed.
     */
    private WebApiServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
    }

    /** Answers each request with its method and target. */
    private static class EchoHandler implements WebServerHandler {
        /**
         * Requests under this prefix reach the handler, and the target it receives still includes
         * the prefix, as the echoed replies show.
         */
        public String getRequestPrefix() { return "/api"; }
        public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response) { reply("GET "+target, response); }
        public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response) { reply("POST "+target, response); }
        public void stop() {}
        /**
         * The handler methods declare no checked exceptions, so an IOException is rethrown
         * unchecked.
         */
        private void reply(String text, HttpServletResponse response) {
            try {
                response.getWriter().print(text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Port 0 lets the system choose a free port, and the URL the clients use comes from the server
     * after it has started.
     */
    private String start(SecurityHandlerFactory security) throws Exception {
        server = new WebApiServer(security, new EchoHandler());
        server.setPreferredAddress("127.0.0.1");
        server.setPort(0);
        server.start();
        return server.getBaseUrl().toString();
    }

    /**
     * Each call uses a fresh client and disposes of it in finally. The returned body is whatever
     * the reader stored, so this relies on query calling onResponse before it returns.
     */
    private static String get(String url, String user, String password, AuthenticationMethod method, String path) {
        WebApiClient client = new WebApiClient(url, user, password, REALM, method, 10*1000);
        try {
            final AtomicReference<String> result = new AtomicReference<String>();
            client.query(new WebApiClient.WebApiSimpleRequest(path), new WebApiClient.WebApiReader() {
                public void onResponse(String response) { result.set(response); }
            });
            return result.get();
        } finally {
            client.dispose();
        }
    }

    /**
     * Walks the cause chain to the first HttpResponseException and returns its status; if there is
     * none, the original exception is rethrown so the test fails with it.
     */
    private static int statusOf(RuntimeException e) {
        Throwable cause = e;
        while (cause != null && !(cause instanceof HttpResponseException)) cause = cause.getCause();
        if (cause == null) throw e;
        return ((HttpResponseException) cause).getStatusCode();
    }

    @Test
    public void realmUsersReachOnlyThePathsOfTheirRoles() throws Exception {
        File users = tmp.newFile("users.conf");
        FileWriter writer = new FileWriter(users);
        // One comment line and one user, admin, with password secret and role admin.
        writer.write("# comment\nadmin: secret,admin\n");
        writer.close();
        // The admin role reaches every path and the internal role only /bundles/fetch; internal_1
        // is added beside the file's users with the internal role.
        String url = start(new RealmSecurityHandlerFactory(REALM, users,
                Arrays.asList(
                        new RealmSecurityHandlerFactory.ConstraintConfig("admin", new String[] {"admin"}, "/*"),
                        new RealmSecurityHandlerFactory.ConstraintConfig("internal", new String[] {"internal", "admin"}, "/bundles/fetch")),
                Collections.singleton(new RealmSecurityHandlerFactory.AdditionalUser("internal_1", "pw", new String[] {"internal"}))));

        assertEquals("GET /api/status", get(url, "admin", "secret", AuthenticationMethod.DIGEST, "/api/status"));
        assertEquals("GET /api/bundles/fetch", get(url, "admin", "secret", AuthenticationMethod.DIGEST, "/api/bundles/fetch"));
        assertEquals("GET /api/bundles/fetch", get(url, "internal_1", "pw", AuthenticationMethod.DIGEST, "/api/bundles/fetch"));
        // internal_1 signs in but lacks the admin role that /status needs, so the server answers
        // 403.
        try {
            get(url, "internal_1", "pw", AuthenticationMethod.DIGEST, "/api/status");
            fail();
        } catch (RuntimeException e) {
            assertEquals(403, statusOf(e));
        }
    }

    @Test
    public void listedUsersReachEveryPathByBasicAuth() throws Exception {
        ServerCredentials user = new ServerCredentials() {
            public String getName() { return "u1"; }
            public String getPassword() { return "pw1"; }
        };
        String url = start(UsernamePasswordSecurityHandlerFactory.Factory.newInstance(REALM, "BASIC", Collections.singleton(user)));

        assertEquals("GET /api/any/path", get(url, "u1", "pw1", AuthenticationMethod.BASIC, "/api/any/path"));
        try {
            get(url, "u1", "wrong", AuthenticationMethod.BASIC, "/api/any/path");
            fail();
        } catch (InvalidCredentialsException e) {
            // expected
        }
    }

    @Test
    public void urlQueryTakesParametersWithoutValueAndThrowsOnErrorStatus() throws Exception {
        // no constraints, so every user is let through
        String url = start(SecurityHandler::new);
        WebApiClient client = new WebApiClient(url, "u1", "pw1", REALM, AuthenticationMethod.BASIC, 10*1000);
        try {
            // Querying a URL directly returns the body as a stream, and a parameter with no value
            // still reaches the handler.
            assertEquals("GET /api/x", new String(StreamUtils.getBytesFromStream(client.query(new URL(url+"/api/x?flag"))), "UTF-8"));
            try {
                // /other lies outside the /api prefix, so no handler takes it and the server
                // answers 404.
                client.query(new URL(url+"/other"));
                fail();
            } catch (RuntimeException e) {
                assertEquals(404, statusOf(e));
            }
        } finally {
            client.dispose();
        }
    }
}
