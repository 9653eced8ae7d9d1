/*
 * Starts the machine registry program from a temporary conf directory that holds a users file and
 * a machines file. It then calls the program's web API over HTTP with digest authentication
 * through WebApiClient. Each test calls startAndConnect once, which fills the starter and client
 * fields so that tearDown can dispose the client and shut the server down. Bodies are JSON, and
 * get and post capture each response through a callback. Failures arrive as exceptions, from which
 * statusOf digs out the HTTP status.
 */
package com.soltator.monterey.machineregistry.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.WebApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the registry program on a free loopback port and drives it over HTTP with digest
 * credentials.
 */
public class MachineRegistryStarterTest {

    /**
     * Path prefix the API is served under; every request path is appended to it.
     */
    private static final String PREFIX = "/machineRegistry";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File confDir;
    private MachineRegistryStarter starter;
    private WebApiClient client;
    /**
     * Built from VanillaGsonSerializer and used both to encode request parameters and to decode
     * machines from responses.
     */
    private final Gson gson = new VanillaGsonSerializer().getGson();

    @Before
    public void setUp() throws IOException {
        confDir = tmp.newFolder("conf");
        // Each line is user: password,role. Only admin has the admin role, which the 403 test
        // relies on.
        write("web-users.conf", "admin: secret,admin\nclient: pw,client\n");
        // A comment, a bare address, a blank line and a row with a port and a network home; the
        // comment and blank lines must be skipped, leaving two machines in file order.
        write("machines.conf", "# two machines\n127.0.0.1\n\n127.0.0.2:2222 networkHome=/opt/n\n");
    }

    @After
    public void tearDown() {
        if (client != null) client.dispose();
        // Each field is checked for null because a test can fail before the field is set.
        if (starter != null) starter.shutdown();
    }

    private void write(String name, String contents) throws IOException {
        FileWriter writer = new FileWriter(new File(confDir, name));
        writer.write(contents);
        writer.close();
    }

    private WebApiClient startAndConnect(String user, String password) {
        starter = new MachineRegistryStarter();
        // Port 0 lets the system choose the port, which getWebApiUrl then reports for the client.
        starter.start(new MachineRegistryMainArguments(new String[] {
                "confdir="+confDir.getPath(), "preferredSocketAddress=127.0.0.1", "preferredPort=0"}));
        client = new WebApiClient(starter.getWebApiUrl().toString(), user, password,
                MachineRegistryWebServer.REALM, AuthenticationMethod.DIGEST, 10*1000);
        return client;
    }

    private static String get(WebApiClient client, String path) {
        final AtomicReference<String> result = new AtomicReference<String>();
        // Reads use query and writes use execute; the method returns whatever the reader callback
        // stored, or null if the callback never ran.
        client.query(new WebApiClient.WebApiSimpleRequest(PREFIX+path), new WebApiClient.WebApiReader() {
            public void onResponse(String response) { result.set(response); }
        });
        return result.get();
    }

    private static String post(WebApiClient client, String path, Map<String, String> params) {
        final AtomicReference<String> result = new AtomicReference<String>();
        client.execute(new WebApiClient.WebApiSimpleRequest(PREFIX+path, params), new WebApiClient.WebApiReader() {
            public void onResponse(String response) { result.set(response); }
        });
        return result.get();
    }

    /**
     * Takes keys and values in alternation and JSON-encodes each value, so a username goes over as
     * a quoted JSON string. An odd count throws on the last key.
     */
    private Map<String, String> params(String... keysAndValues) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], gson.toJson(keysAndValues[i+1]));
        }
        return result;
    }

    /**
     * Walks the cause chain to the first HttpResponseException and returns its status. If there is
     * none, the original exception is rethrown so that the test fails with it.
     */
    private static int statusOf(RuntimeException e) {
        Throwable cause = e;
        while (cause != null && !(cause instanceof HttpResponseException)) cause = cause.getCause();
        if (cause == null) throw e;
        return ((HttpResponseException) cause).getStatusCode();
    }

    @Test
    public void servesAllocationOverDigestAuth() {
        WebApiClient client = startAndConnect("admin", "secret");
        // The ping body is a JSON string, hence the leading quote.
        assertTrue(get(client, "/ping").startsWith("\"ok at "));

        MontereyMachine first = gson.fromJson(post(client, "/requestMachine", params("username", "u1")), MontereyMachine.class);
        MontereyMachine second = gson.fromJson(post(client, "/requestMachine", params("username", "u2")), MontereyMachine.class);
        // Machines come out in file order: the first data line, then the second.
        assertEquals(MontereyMachine.fromString("127.0.0.1"), first);
        assertEquals(MontereyMachine.fromString("127.0.0.2:2222 networkHome=/opt/n"), second);
        try {
            post(client, "/requestMachine", params("username", "u3"));
            fail("none free, but a machine was handed out");
        } catch (HttpServerException e) {
            assertEquals(500, e.getStatusCode());
            assertTrue(e.getMessage(), e.getMessage().contains("InsufficientResourceException"));
        }

        Map<String, String> release = params("username", "u1");
        // The machine is added after params has run, so its JSON is not encoded a second time as a
        // string.
        release.put("machine", gson.toJson(first));
        // The body is releaseMachine's boolean, written as JSON.
        assertEquals("true", post(client, "/releaseMachine", release));

        JsonObject dump = new JsonParser().parse(get(client, "/describe")).getAsJsonObject();
        assertEquals(1, dump.getAsJsonArray("freePool").size());
        assertEquals(first, gson.fromJson(dump.getAsJsonArray("freePool").get(0), MontereyMachine.class));
        assertEquals(1, dump.getAsJsonObject("usedPool").entrySet().size());
        // usedPool is keyed by each machine's toString text.
        assertEquals("u2", dump.getAsJsonObject("usedPool").get(second.toString()).getAsString());
    }

    @Test
    public void wrongPasswordGets401() {
        // The wrong password goes unnoticed until the first request, which then throws
        // InvalidCredentialsException.
        WebApiClient client = startAndConnect("admin", "wrong");
        try {
            get(client, "/describe");
            fail();
        } catch (InvalidCredentialsException e) {
            // expected
        }
    }

    @Test
    public void userWithoutAdminRoleGets403() {
        WebApiClient client = startAndConnect("client", "pw");
        try {
            get(client, "/describe");
            fail();
        } catch (RuntimeException e) {
            // The user is authenticated but lacks the admin role, and the server answers 403.
            assertEquals(403, statusOf(e));
        }
    }

    @Test
    public void unknownPathGets400() {
        WebApiClient client = startAndConnect("admin", "secret");
        try {
            get(client, "/nosuch");
            fail();
        } catch (RuntimeException e) {
            assertEquals(400, statusOf(e));
        }
    }

    @Test
    public void badMachinesFileFailsStartBeforeAnyServer() throws IOException {
        // The second row has a non-numeric port.
        write("machines.conf", "127.0.0.1\n127.0.0.2:ssh\n");
        starter = new MachineRegistryStarter();
        try {
            starter.start(new MachineRegistryMainArguments(new String[] {
                    "confdir="+confDir.getPath(), "preferredSocketAddress=127.0.0.1", "preferredPort=0"}));
            fail();
        } catch (IllegalArgumentException e) {
            // The error quotes the bad row.
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.2:ssh"));
        }
        try {
            // Throws IllegalStateException because no server was ever started, which shows that
            // start failed before creating one.
            starter.getWebApiUrl();
            fail("a web server was created");
        } catch (IllegalStateException e) {
            // expected: no server, so no port
        }
    }
}
