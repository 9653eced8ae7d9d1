/*
 * Finds a preferred local IPv4 address and parses "hostname/ip[:port]" text into Java address
 * objects. findPreferredLocalIp4 scores every up interface with an IpPreferences strategy, groups
 * IPv4 addresses by score in a sorted map and returns the first address of the highest-scoring
 * group. The parsers attach a given hostname to the parsed address instead of resolving it. Lookup
 * failures surface as unchecked exceptions from ExceptionUtils.throwRuntime.
 */
package com.soltator.util;

import com.soltator.util.exception.ExceptionUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkUtil {

    /**
     * The first detection logs at INFO; later ones log only when FINER is enabled.
     */
    private static boolean loggedPreferredLocalAddress = false;
    private static final Logger LOG = Loggers.getLoggerForClass();

    /**
     * Scoring strategy used to choose a preferred local IP address.
     */
    public enum IpPreferences {
        /**
         * Constructor order is (normal, local, other): DEFAULT favours ordinary addresses over
         * site-local ones 10 to 5, LOCAL_NETWORK favours site-local 20 to 5, and special networks
         * score 1 in both.
         */
        DEFAULT(10, 5, 1),
        LOCAL_NETWORK(5, 20, 1);

        int specialNetworks;
        int normalAddress;
        int localAreaAddress;

        IpPreferences(int normal, int local, int other) {
            this.normalAddress = normal;
            this.localAreaAddress = local;
            this.specialNetworks = other;
        }

        /**
         * Only the exact text "local" picks LOCAL_NETWORK; anything else, including null, gives
         * DEFAULT.
         */
        public static IpPreferences fromString(String setting){
            if ("local".equals(setting)){
                return LOCAL_NETWORK;
            }
            return DEFAULT;
        }
    }

    public static InetAddress findPreferredLocalIp4() {
        return findPreferredLocalIp4(IpPreferences.DEFAULT);
    }

    public static InetAddress findPreferredLocalIp4(IpPreferences scores) {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();

            // Sorted by ascending score, then reversed below so the best group comes first.
            Map<Double, List<InetAddress>> found = new TreeMap<Double, List<InetAddress>>();
            while (ifs.hasMoreElements()) {
                NetworkInterface ifi = ifs.nextElement();
                // Down interfaces and interfaces without addresses are skipped.
                if (!ifi.isUp() || !ifi.getInetAddresses().hasMoreElements()) {
                    continue;
                }

                // -1 means not yet scored; loopback or virtual interfaces, a first address that is
                // loopback or wildcard, or a name starting "vm" are fixed at 0.
                double score = -1;
                if (ifi.isLoopback() || ifi.isVirtual()) {
                    score = 0;
                }
                if (ifi.getInetAddresses().nextElement().isLoopbackAddress() || ifi.getInetAddresses().nextElement().isAnyLocalAddress()) {
                    score = 0;
                } else if (ifi.getName().startsWith("vm")) {
                    score = 0;
                }

                Enumeration<InetAddress> inets = ifi.getInetAddresses();
                while (inets.hasMoreElements()) {
                    InetAddress inet = inets.nextElement();

                    if (inet instanceof Inet4Address) {
                        // The score comes from the interface's first IPv4 address and is shared by
                        // its other IPv4 addresses.
                        if (score == -1) {
                            if (inet.isLinkLocalAddress() || inet.isMulticastAddress() || inet.isLoopbackAddress()) {
                                score = scores.specialNetworks;
                            } else if (inet.isSiteLocalAddress()) {
                                score = scores.localAreaAddress;
                            } else {
                                score = scores.normalAddress;
                            }
                            if (("" + ifi.getName()).startsWith("vm")) {
                                score = score / 2;
                            }
                        }

                        // Equal scores collect in one list in discovery order; int scores become
                        // Double keys.
                        List<InetAddress> listToAddTo = found.get(score);
                        if (listToAddTo == null) {
                            listToAddTo = new ArrayList<InetAddress>();
                            found.put(score, listToAddTo);
                        }
                        listToAddTo.add(inet);
                    }
                }
            }

            List<Map.Entry<Double, List<InetAddress>>> listsOfFoundByDecreasingScore = new ArrayList<Map.Entry<Double, List<InetAddress>>>(found.entrySet());
            Collections.reverse(listsOfFoundByDecreasingScore);
            Map.Entry<Double, List<InetAddress>> bestFound = null;
            // No IPv4 address on any up interface leaves nothing to pick, and the IOException is
            // converted to an unchecked one.
            while (bestFound == null) {
                if (listsOfFoundByDecreasingScore.isEmpty()) {
                    throw new IOException("Unable to find any local IP addresses");
                }

                bestFound = listsOfFoundByDecreasingScore.remove(0);

                if (bestFound.getValue().isEmpty())
                    bestFound = null;
            }

            // Log the result
            if ((!loggedPreferredLocalAddress) || LOG.isLoggable(Level.FINER)) {
                LOG.log(loggedPreferredLocalAddress ? Level.FINER : Level.INFO, "SocketAddress autodetected preferred local address " + bestFound.getValue().get(0));
                loggedPreferredLocalAddress = true;
            }

            // Ties within the top score go to whichever address the interface enumeration returned
            // first.
            return bestFound.getValue().get(0);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Parses a String, with an optional "hostname/" prefix, to create a
     * {@link InetSocketAddress} where the "ip:port" is compulsory.
     * 
     * If a hostname is supplied, then that is used instead of doing a DNS
     * lookup on the ip address.
     * 
     * @throws IllegalArgumentException
     *             if address does not contain an ip and port
     */
    public static InetSocketAddress parseInetSocketAddress(final String address) {
        // Takes the text after the last '/', and then exactly one ':' is required, so IPv6
        // literals are rejected.
        String ipport = address.indexOf('/') >= 0 ? address.substring(address.lastIndexOf('/') + 1) : address;
        String[] parts = ipport.split(":");
        if (parts.length != 2) throw new IllegalArgumentException("Invalid Socket Address '"+address+"'");
        
        String hostname = address.indexOf('/') > 0 ? address.substring(0, address.indexOf('/')) : null;
        String ipStr = parts[0];
        String portStr = parts[1];
        
        // TODO do async DNS
        InetAddress inetAddr;
        try {
            if (hostname != null) {
                // The given name is attached to the resolved IP bytes without looking that name
                // up.
                inetAddr = InetAddress.getByAddress(hostname, InetAddress.getByName(ipStr).getAddress());
            } else {
                // Resolves the IP or name and keeps the first result.
                inetAddr = InetAddress.getAllByName(ipStr)[0];
            }
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        // A bad port throws NumberFormatException unwrapped; InetSocketAddress rejects ports
        // outside 0 to 65535.
        int port = Integer.parseInt(portStr);
        return new InetSocketAddress(inetAddr, port);
    }
    
    /**
     * Parses a String for an {@link InetAddress}.
     * Note this will NOT accept an "ipaddress:port" string.
     * 
     * Accepts an optional "hostname/" prefix.
     * 
     * If a hostname is supplied, then that is used instead of doing a DNS
     * lookup on the ip address.
     */
    public static InetAddress parseInetAddress(final String address) {
        // TODO do async DNS
        
        String hostname = address.indexOf('/') > 0 ? address.substring(0, address.indexOf('/')) : null;

        try {
            if (hostname != null) {
                // Uses the text after the first '/', whereas parseInetSocketAddress uses the last.
                return InetAddress.getByAddress(hostname, InetAddress.getByName(address.substring(address.indexOf('/') + 1)).getAddress());
            } else {
                // Resolves the whole string and keeps the first result; lookup failure becomes
                // unchecked.
                return InetAddress.getAllByName(address)[0];
            }
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
}
