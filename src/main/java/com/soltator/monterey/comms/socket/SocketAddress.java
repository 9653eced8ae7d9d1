/*
 * Serializable host-and-port address for socket comms. It can be built from a string, an
 * InetSocketAddress, or an IP or host name plus a port, and a null IP means the preferred local
 * IPv4 address. Equality compares host names when both sides carry one and IP addresses otherwise,
 * always together with the port. The text from toString also serves as the construction string.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.DirectAddress;
import com.soltator.util.NetworkUtil;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.StringConstructible;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class SocketAddress implements DirectAddress, StringConstructible {

    private static final long serialVersionUID = 3724313476637845322L;

    private final InetAddress ip;

    private final int port;
    
    private String hostname;
    
    public SocketAddress(@NonNull String address) {
        this(NetworkUtil.parseInetSocketAddress(address));
    }
    
    public SocketAddress(@NonNull InetSocketAddress address) {
        this(address.getAddress(), address.getPort());
    }
    
    public SocketAddress(@Nullable("to autodetect ip address of preferred network interface") InetAddress inetAddress, int localPort) {
        this.ip = (inetAddress != null) ? inetAddress : NetworkUtil.findPreferredLocalIp4();
        this.port = localPort;
    }

    public SocketAddress(@Nullable("to autodetect ip address of preferred network interface") String inetAddress, int localPort) {
        try {
            // A host name is resolved here, and an UnknownHostException is rethrown unchecked, so
            // callers need no try block.
            this.ip = (inetAddress != null) ? InetAddress.getByName(inetAddress) : NetworkUtil.findPreferredLocalIp4();
            this.port = localPort;
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @NonNull
    public InetSocketAddress getInetSocketAddress() {
        // Builds a new InetSocketAddress on each call from the stored IP and port, with no fresh
        // name lookup.
        return new InetSocketAddress(ip, port);
    }
    
    /**
     * Returns the IP address and the port, separated by a ':'.
     */
    @Override
    @NonNull
    public String toString() {
        return ip.toString()+":"+port;
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SocketAddress)) return false;
        SocketAddress o = (SocketAddress) other;
        
        // InetAddress.toString gives name/ip, so the text before the slash is the host name, or
        // empty when none is known.
        String ipstr = ip.toString();
        String oipstr = o.ip.toString();
        // A name counts only when the slash is past index 0, so a bare /ip form yields null.
        // Example: name/ip against /ip with the same ip has one null name, so the two IPs are
        // compared and match.
        String hostname = (ipstr.indexOf('/') > 0) ? ipstr.substring(0, ipstr.indexOf('/')) : null;
        String ohostname = (oipstr.indexOf('/') > 0) ? oipstr.substring(0, oipstr.indexOf('/')) : null;
        
        return ((hostname != null && ohostname != null) ? hostname.equals(ohostname) : ip.equals(o.ip)) && port == ((SocketAddress)other).port;
    }
    
    /**
     * Hashes the IP address, not the host name, because equals also matches an address with a
     * host name to one without.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + ip.hashCode();
        result = 31 * result + port;
        return result;
    }

    @Override
    public String getConstructionString() {
        // The construction string is the same name/ip:port text that toString produces.
        return toString();
    }
}
