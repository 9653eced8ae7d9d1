/*
 * Drives MachineRegistryInGoogleSpreadsheet through the gdata client against a
 * SpreadsheetServiceStub. setUp fills the stub with a two-row machines worksheet and starts it.
 * The service URL reaches the registry through a system property that is set before the registry
 * is built and cleared in tearDown. Tests request and release machines, then read the stub's rows
 * directly to see what the registry wrote in the reservedby column, so the sheet is the record of
 * who holds what.
 */
package com.soltator.monterey.machineregistry.googledoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.stubs.googledoc.SpreadsheetServiceStub;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.googledoc.GoogleSpreadsheetUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Through the gdata client, against the local spreadsheet service stand-in.
 */
public class MachineRegistryInGoogleSpreadsheetTest {

    private SpreadsheetServiceStub service;
    private MachineRegistryInGoogleSpreadsheet registry;

    /**
     * Matches the first sheet row: a port and management home given, an empty network home read as
     * null, and marked public.
     */
    private final MontereyMachine publicMachine = new MontereyMachine("127.0.0.1", 2222, "/homes/m1", null);
    /**
     * Matches the second row, whose empty sshport and managementhome cells come back as 0 and null
     * and whose empty public cell makes it non-public.
     */
    private final MontereyMachine privateMachine = new MontereyMachine("127.0.0.1", 0, null, "/homes/n2");

    @Before
    public void setUp() throws Exception {
        service = new SpreadsheetServiceStub("registry@example.com", "secret");
        service.addWorksheet("machines", "pool", Arrays.asList("address", "sshport", "managementhome", "networkhome", "public", "reservedby"));
        service.addRow("machines", "pool", row("127.0.0.1", "2222", "/homes/m1", "", "TRUE"));
        service.addRow("machines", "pool", row("127.0.0.1", "", "", "/homes/n2", ""));
        // Started before getUrl is read, so the URL names where the stub actually listens.
        service.start(0);
        // Set before the registry is constructed, so the registry talks to the stub.
        System.setProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY, service.getUrl());
        registry = new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "secret"), "machines", "pool");
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY);
        if (service != null) service.stop();
    }

    /**
     * reservedby is left out, so both machines start unreserved; the stub then reports that cell
     * as an empty string.
     */
    private static Map<String, String> row(String address, String sshport, String managementhome, String networkhome, String isPublic) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("address", address);
        result.put("sshport", sshport);
        result.put("managementhome", managementhome);
        result.put("networkhome", networkhome);
        result.put("public", isPublic);
        return result;
    }

    /**
     * Reads the stub's current row by zero-based index, without going through the registry.
     */
    private String reservedBy(int row) {
        return service.getRows("machines", "pool").get(row).get("reservedby");
    }

    @Test
    public void testReservesAndReleasesMachinesInTheSheet() {
        // Only row 0 is public, so the public request must take it, and the any-machine request
        // then gets the remaining row.
        assertEquals(publicMachine, registry.requestPublicMachine("alice"));
        assertEquals(privateMachine, registry.requestAnyMachine("bob"));
        assertEquals("alice", reservedBy(0));
        assertEquals("bob", reservedBy(1));

        assertTrue(registry.releaseMachine("alice", publicMachine));
        // Release clears the cell to an empty string, which the next request treats as free.
        assertEquals("", reservedBy(0));
        // Row 0 is free again and is the only free row.
        assertEquals(publicMachine, registry.requestAnyMachine("carol"));
    }

    @Test
    public void testRefusesWhenNoSuitableMachineIsFree() {
        registry.requestPublicMachine("alice");
        try {
            registry.requestPublicMachine("bob");
            fail();
        } catch (InsufficientResourceException e) {
            // the other machine is free, but not public
        }
        // Takes the last free machine, so the next any-machine request has nothing left.
        registry.requestAnyMachine("bob");
        try {
            registry.requestAnyMachine("carol");
            fail();
        } catch (InsufficientResourceException e) {
            // expected
        }
    }

    @Test
    public void testReleaseOfAFreeMachineIsFalseAndOfAnUnknownOneFails() {
        // Row 1 is in the sheet but unreserved, so releasing it returns false rather than
        // throwing.
        assertFalse(registry.releaseMachine("alice", privateMachine));
        try {
            // An address that is not in the sheet is an error, unlike a known machine that is
            // free.
            registry.releaseMachine("alice", new MontereyMachine("127.0.0.2", 0, null, null));
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void testWrongPasswordFails() {
        try {
            new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "wrong"), "machines", "pool").requestAnyMachine("alice");
            fail();
        } catch (RuntimeException e) {
            // The failure reaches the test as a RuntimeException whose cause is the gdata
            // AuthenticationException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof com.google.gdata.util.AuthenticationException);
        }
        // The failed attempt left the sheet unchanged.
        assertEquals("", reservedBy(0));
    }
}
