/*
 * Parses machine rows of an address, an optional :port and key=value home settings with
 * MontereyMachine.fromString. It checks the fields, the text toString writes back and equality
 * after a round trip. Extra whitespace is tolerated and a bare address takes defaults. Malformed
 * rows fail with an exception whose message contains the row.
 */
package com.soltator.monterey.machineregistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MontereyMachineTest {

    @Test
    public void parsesAFullRowAndWritesItBack() {
        String row = "host1.example.com:2222 managementHome=/opt/m networkHome=/opt/n";
        // Pads the row with spaces and puts a tab before every separating space. Parsing must
        // therefore treat runs of mixed whitespace as one separator and trim the ends, while
        // toString still gives back the single-spaced row.
        MontereyMachine machine = MontereyMachine.fromString("  "+row.replace(" ", "\t ")+" ");
        assertEquals("host1.example.com", machine.getSshAddress());
        assertEquals(2222, machine.getSshPort());
        assertEquals("/opt/m", machine.getManagementNodeHomeDir());
        assertEquals("/opt/n", machine.getNetworkNodeHomeDir());
        assertEquals(row, machine.toString());
        assertEquals(machine, MontereyMachine.fromString(machine.toString()));
    }

    @Test
    public void addressAloneTakesTheDefaults() {
        MontereyMachine machine = MontereyMachine.fromString("127.0.0.1");
        // With no port written, the port is 0.
        assertEquals(0, machine.getSshPort());
        assertEquals(MontereyMachine.DEFAULT_MANAGEMENT_NODE_HOME_DIR, machine.getManagementNodeHomeDir());
        assertNull(machine.getNetworkNodeHomeDir());
    }

    @Test
    public void rejectsBadRows() {
        // In order: a non-numeric port, a zero port, an empty address, no address at all, a key
        // with no value, an unknown key and a repeated key.
        for (String row : new String[] {"h:ssh", "h:0", ":22", "managementHome=/m", "h networkHome", "h home=/x", "h networkHome=/a networkHome=/b"}) {
            try {
                MontereyMachine.fromString(row);
                fail("accepted "+row);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(row));
            }
        }
    }
}
