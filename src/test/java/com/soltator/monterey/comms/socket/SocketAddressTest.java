/*
 * Checks that a socket address built from a host name and one built from that host's raw IP bytes
 * at the same port are equal and hash alike, so a HashSet keeps only one.
 */
package com.soltator.monterey.comms.socket;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SocketAddressTest {

    @Test
    public void anAddressResolvedFromAHostNameIsTheSameSetMemberAsOneFromItsBareIp() throws Exception {
        SocketAddress named = new SocketAddress(InetAddress.getByName("localhost"), 4000);
        // The bytes come from the address that "localhost" resolved to, so both objects hold the
        // same IP while only the first was made from a name.
        SocketAddress bare = new SocketAddress(InetAddress.getByAddress(named.getInetSocketAddress().getAddress().getAddress()), 4000);
        
        assertEquals(named, bare);
        // Equality alone is not enough for a set; adding both and counting one also checks that
        // the two hash codes match.
        Set<SocketAddress> set = new HashSet<SocketAddress>();
        set.add(named);
        set.add(bare);
        assertEquals(1, set.size());
    }
}
