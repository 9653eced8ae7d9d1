/*
 * Tests that a "hostname/ip:port" string parses into a socket address that holds all three parts
 * as given.
 */
package com.soltator.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

public class NetworkUtilTest {

    @Test
    public void hostnamePrefixIsTakenAsGivenWithoutLookingItUp() {
        InetSocketAddress address = NetworkUtil.parseInetSocketAddress("no-such-host.invalid/127.0.0.1:8123");
        
        // The .invalid domain never resolves, so getting this name back shows that no lookup
        // replaced it.
        assertEquals("no-such-host.invalid", address.getHostName());
        assertEquals("127.0.0.1", address.getAddress().getHostAddress());
        assertEquals(8123, address.getPort());
    }
}
