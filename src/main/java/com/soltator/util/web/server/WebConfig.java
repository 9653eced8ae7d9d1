/*
 * Holds the settings for serving a web API: four immutable fields fixed by the constructor, plus
 * three keystore settings that start as null and are filled in afterwards through setters, for
 * https only.
 */
package com.soltator.util.web.server;

/**
 * Where and how a web API is served: whether at all, the port (0 for any free port), the protocol
 * ("http" or "https"), the preferred address (null for any), and for https the keystore settings.
 */
public class WebConfig {

    public final boolean hasWeb;
    public final int port;
    public final String protocol;
    public final String preferredAddress;

    /**
     * These three are not final and not constructor arguments, so an https config must have them
     * set before it is used; an http config may leave all three null.
     */
    private String sslKeystore;
    private String sslKeystorePassword;
    private String sslKeyPassword;

    public WebConfig(boolean hasWeb, int port, String protocol, String preferredAddress) {
        this.hasWeb = hasWeb;
        this.port = port;
        this.protocol = protocol;
        this.preferredAddress = preferredAddress;
    }

    public String getSslKeystore() {
        return sslKeystore;
    }

    public void setSslKeystore(String sslKeystore) {
        this.sslKeystore = sslKeystore;
    }

    public String getSslKeystorePassword() {
        return sslKeystorePassword;
    }

    public void setSslKeystorePassword(String sslKeystorePassword) {
        this.sslKeystorePassword = sslKeystorePassword;
    }

    public String getSslKeyPassword() {
        return sslKeyPassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    @Override
    public String toString() {
        // Prints the keystore path but neither of the two passwords.
        return "WebConfig[hasWeb="+hasWeb+"; port="+port+"; protocol="+protocol+"; preferredAddress="+preferredAddress+
                "; sslKeystore="+sslKeystore+"]";
    }
}
