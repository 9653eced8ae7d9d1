/*
 * Value type for one ssh-reachable machine, together with a parser and a printer for its one-line
 * text form. fromString validates a row and builds the machine through the public constructor,
 * which itself checks nothing. toString writes the same form back, so a row whose directories
 * contain no spaces survives a round trip. equals and hashCode compare the raw fields, so they
 * tell a null management home apart from the default that getManagementNodeHomeDir returns in its
 * place.
 */
package com.soltator.monterey.machineregistry;

import java.io.Serializable;

/**
 * A machine that can be reached over ssh to run monterey nodes: its address, its ssh port (0 for
 * the default), and the home directories of the management-node and network-node installs on it
 * (null for the defaults).
 * <p>
 * One row of a machines file, as read by {@link #fromString(String)} and written by
 * {@link #toString()}, is the address, optionally followed by a colon and the ssh port, and then
 * optionally the home directories as key=value words separated by spaces:
 * 
 * <pre>
 * 10.0.0.5
 * 10.0.0.6:2222 managementHome=/opt/monterey-manager-node networkHome=/opt/monterey-network-node
 * </pre>
 */
public class MontereyMachine implements Serializable {

    private static final long serialVersionUID = 6128331512378224873L;

    /**
     * Returned by getManagementNodeHomeDir when no home was set; it is never stored in the field.
     */
    public static final String DEFAULT_MANAGEMENT_NODE_HOME_DIR = "~/monterey-manager-node";

    static final String MANAGEMENT_HOME_KEY = "managementHome";
    static final String NETWORK_HOME_KEY = "networkHome";

    private String sshAddress;
    /**
     * 0 means the default port; fromString only ever stores 0 or a value in 1..65535.
     */
    private int sshPort;
    private String managementNodeHomeDir;
    private String networkNodeHomeDir;

    // for gson
    @SuppressWarnings("unused")
    private MontereyMachine() {
    }

    public MontereyMachine(String sshAddress, int sshPort, String managementNodeHomeDir, String networkNodeHomeDir) {
        this.sshAddress = sshAddress;
        this.sshPort = sshPort;
        this.managementNodeHomeDir = managementNodeHomeDir;
        this.networkNodeHomeDir = networkNodeHomeDir;
    }

    /**
     * Parses one row of a machines file (see the class comment).
     * 
     * @throws IllegalArgumentException naming the row, if it is not of that form
     */
    public static MontereyMachine fromString(String line) {
        // Trimming first keeps a leading space from making words[0] empty. A blank line still
        // yields a single empty word, which the next check rejects.
        String[] words = line.trim().split("\\s+");
        String address = words[0];
        int port = 0;
        String managementHome = null;
        String networkHome = null;

        if (address.length() == 0 || address.contains("=")) {
            throw invalid(line, "must start with the address");
        }
        // Only a single colon splits off the port: "host:2222" gives port 2222. A word with two or
        // more colons, such as an IPv6 literal, stays whole as the address with port 0.
        int colon = address.indexOf(':');
        if (colon >= 0 && colon == address.lastIndexOf(':')) {
            String portStr = address.substring(colon+1);
            address = address.substring(0, colon);
            if (address.length() == 0) throw invalid(line, "no address before ':'");
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                throw invalid(line, "ssh port '"+portStr+"' is not a number");
            }
            // Zero is rejected here, so an explicit port can never be mistaken for the 0 that
            // means the default.
            if (port < 1 || port > 65535) throw invalid(line, "ssh port "+port+" is out of range");
        }

        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            // eq > 0 requires a non-empty key: "=x" is taken whole as a key with an empty value,
            // and "dir=" has an empty value, so the next check rejects both. A value may itself
            // contain '=', since only the first one splits.
            String key = (eq > 0 ? words[i].substring(0, eq) : words[i]);
            String value = (eq > 0 ? words[i].substring(eq+1) : "");
            if (value.length() == 0) {
                throw invalid(line, "'"+words[i]+"' is not of the form key=value");
            } else if (key.equals(MANAGEMENT_HOME_KEY) && managementHome == null) {
                managementHome = value;
            } else if (key.equals(NETWORK_HOME_KEY) && networkHome == null) {
                networkHome = value;
            } else {
                throw invalid(line, "unknown or repeated key '"+key+"' (expected "+MANAGEMENT_HOME_KEY+" or "+NETWORK_HOME_KEY+")");
            }
        }
        return new MontereyMachine(address, port, managementHome, networkHome);
    }

    /**
     * Returns rather than throws, so each call site can write throw invalid(...) and the compiler
     * sees that path end.
     */
    private static IllegalArgumentException invalid(String line, String reason) {
        return new IllegalArgumentException("Invalid machine row '"+line+"': "+reason+
                "; expected <address>[:<sshPort>] ["+MANAGEMENT_HOME_KEY+"=<dir>] ["+NETWORK_HOME_KEY+"=<dir>]");
    }

    public String getSshAddress() {
        return sshAddress;
    }

    /**
     * @return the ssh port, or 0 for the default
     */
    public int getSshPort() {
        return sshPort;
    }

    /**
     * @return the configured home of the management-node install, or
     *         {@value #DEFAULT_MANAGEMENT_NODE_HOME_DIR} if none was given
     */
    public String getManagementNodeHomeDir() {
        return (managementNodeHomeDir != null ? managementNodeHomeDir : DEFAULT_MANAGEMENT_NODE_HOME_DIR);
    }

    /**
     * @return the configured home of the network-node install, or null for the default
     */
    public String getNetworkNodeHomeDir() {
        return networkNodeHomeDir;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MontereyMachine)) return false;
        MontereyMachine o = (MontereyMachine) obj;
        // Two machines match only if address, port and both home fields are equal, with null
        // matching only null.
        return sshPort == o.sshPort && equal(sshAddress, o.sshAddress) &&
                equal(managementNodeHomeDir, o.managementNodeHomeDir) && equal(networkNodeHomeDir, o.networkNodeHomeDir);
    }

    private static boolean equal(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal machines always share a hash.
        int result = (sshAddress != null ? sshAddress.hashCode() : 0);
        result = 31*result + sshPort;
        result = 31*result + (managementNodeHomeDir != null ? managementNodeHomeDir.hashCode() : 0);
        result = 31*result + (networkNodeHomeDir != null ? networkNodeHomeDir.hashCode() : 0);
        return result;
    }

    /**
     * The machine as a row of a machines file.
     */
    @Override
    public String toString() {
        // String.valueOf prints a null address as "null" instead of failing. Port 0 and null homes
        // are left out, and fromString reads those omissions back as the same values.
        StringBuilder result = new StringBuilder(String.valueOf(sshAddress));
        if (sshPort != 0) result.append(':').append(sshPort);
        if (managementNodeHomeDir != null) result.append(' ').append(MANAGEMENT_HOME_KEY).append('=').append(managementNodeHomeDir);
        if (networkNodeHomeDir != null) result.append(' ').append(NETWORK_HOME_KEY).append('=').append(networkNodeHomeDir);
        return result.toString();
    }
}
