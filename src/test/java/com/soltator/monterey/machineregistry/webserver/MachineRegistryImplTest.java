/*
 * Checks MachineRegistryImpl's allocation order. Machines are handed out in the order given, and a
 * released machine joins the back of the free queue. A request with none free throws
 * InsufficientResourceException without disturbing existing holds. describeAllocation reports the
 * free list and a map of each held machine to its user. Releasing a free machine gives false,
 * releasing an unknown one throws, and duplicate entries are rejected at construction.
 */
package com.soltator.monterey.machineregistry.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MontereyMachine;

import java.util.Arrays;

import org.junit.Test;

public class MachineRegistryImplTest {

    /**
     * A bare address gives machines that differ only by address.
     */
    private final MontereyMachine a = MontereyMachine.fromString("10.0.0.1");
    private final MontereyMachine b = MontereyMachine.fromString("10.0.0.2");
    private final MontereyMachine c = MontereyMachine.fromString("10.0.0.3");

    @Test
    public void handsOutInFileOrderAndReleasedMachinesRejoinAtTheBack() {
        MachineRegistryImpl registry = new MachineRegistryImpl(Arrays.asList(a, b, c));
        assertEquals(a, registry.requestAnyMachine("u1"));
        // a goes back to the free queue behind b and c, which are still waiting.
        assertTrue(registry.releaseMachine("u1", a));
        // The public request also takes the next machine in order, b.
        assertEquals(b, registry.requestPublicMachine("u2"));
        assertEquals(c, registry.requestAnyMachine("u3"));
        // The request after b and c gets a, showing that it rejoined behind them.
        assertEquals(a, registry.requestAnyMachine("u4"));

        MachineRegistryDump dump = registry.describeAllocation();
        assertTrue(dump.getFreePool().isEmpty());
        // The used pool maps each held machine to the user who holds it.
        assertEquals("u2", dump.getUsedPool().get(b));
    }

    @Test
    public void requestWhenNoneFreeThrowsInsufficientResource() {
        MachineRegistryImpl registry = new MachineRegistryImpl(Arrays.asList(a));
        registry.requestAnyMachine("u1");
        try {
            registry.requestAnyMachine("u2");
            fail();
        } catch (InsufficientResourceException e) {
            // expected
        }
        // The failed request did not change who holds a.
        assertEquals("u1", registry.describeAllocation().getUsedPool().get(a));
    }

    @Test
    public void releasingAFreeMachineReturnsFalseAndAnUnknownOneIsRejected() {
        MachineRegistryImpl registry = new MachineRegistryImpl(Arrays.asList(a, b));
        assertFalse(registry.releaseMachine("u1", a));
        try {
            registry.releaseMachine("u1", c);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        // The failed calls left the free pool and its order unchanged.
        assertEquals(Arrays.asList(a, b), registry.describeAllocation().getFreePool());
    }

    @Test(expected = IllegalArgumentException.class)
    public void duplicateMachinesAreRejected() {
        // Equal to a, since fromString on the same text gives equal machines, so the constructor
        // rejects the list.
        new MachineRegistryImpl(Arrays.asList(a, b, MontereyMachine.fromString("10.0.0.1")));
    }
}
