/*
 * Holds the settings for monterey nodes on a cloud account and converts them between Properties
 * and typed fields. The Properties constructor reads each key through toString, which trims values
 * and drops blank ones, then through toInteger or toFile; unset settings stay null. Getters turn
 * null ports and a null protocol into defaults, so both writers always write those keys but write
 * the optional ones only when set. The two writers differ only in the keystore: toProperties keeps
 * the local file path, while generateResourceProvisionerConf sends the file's content as base64
 * through readBase64.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * The settings of a cloud account common to every provider: the ports and web API of the
 * monterey nodes started there, the logging override and the ssh port. Subclasses add their
 * provider's settings. Each setting is read from, and written back to, properties under its key;
 * a port left unset reads as its default.
 */
public abstract class AccountConfig implements Serializable {

    private static final long serialVersionUID = -5018736405522418764L;

    public static final String MONTEREY_NODE_PORT_PROPERTY = "MONTEREY_NODE_PORT";
    public static final String MONTEREY_HUB_LPP_PORT_PROPERTY = "MONTEREY_HUB_LPP_PORT";
    public static final String MONTEREY_WEB_API_PORT_PROPERTY = "MONTEREY_WEB_API_PORT";
    public static final String MONTEREY_WEB_API_PROTOCOL_PROPERTY = "MONTEREY_WEB_API_PROTOCOL";
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE";
    /** The keystore's content, base64-encoded, as sent to the management node. */
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE_DATA";
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD";
    public static final String MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEY_PASSWORD";
    public static final String LOGGING_FILE_OVERRIDE_PROPERTY = "LOGGING_FILE_OVERRIDE";
    public static final String SSH_PORT_PROPERTY = "SSH_PORT";

    /**
     * The getters below use these whenever no port was given.
     */
    public static final int DEFAULT_MONTEREY_NODE_PORT = 46000;
    public static final int DEFAULT_MONTEREY_HUB_LPP_PORT = 46001;
    /** As ManagementNodeConfig's default web API port. */
    public static final int DEFAULT_MONTEREY_WEB_API_PORT = 8080;
    public static final String DEFAULT_MONTEREY_WEB_API_PROTOCOL = "http";
    public static final int DEFAULT_SSH_PORT = 22;

    /**
     * Left to subclasses: neither the constructors nor the two property writers here read or write
     * them.
     */
    protected String identity;
    protected String credential;

    /**
     * Boxed so that null means not set; the getters then fall back to defaults.
     */
    private Integer montereyNodePort;
    private Integer montereyHubLppPort;
    private Integer montereyWebApiPort;
    private String montereyWebApiProtocol;
    private File montereyWebApiSslKeystore;
    private String montereyWebApiSslKeystoreData;
    private String montereyWebApiSslKeystorePassword;
    private String montereyWebApiSslKeyPassword;
    private File loggingFileOverride;
    private Integer sshPort;

    /**
     * Leaves every setting unset, so the ports, the protocol and the ssh port all read as their
     * defaults.
     */
    public AccountConfig() {
    }

    /**
     * Reads the common settings; keys that are absent or blank are left unset.
     * 
     * @throws NumberFormatException if a port is not a number
     */
    public AccountConfig(Properties props) {
        // Reads in field order; a port that is not a number throws at once, and the object is not
        // built.
        this.montereyNodePort = toInteger(props, MONTEREY_NODE_PORT_PROPERTY);
        this.montereyHubLppPort = toInteger(props, MONTEREY_HUB_LPP_PORT_PROPERTY);
        this.montereyWebApiPort = toInteger(props, MONTEREY_WEB_API_PORT_PROPERTY);
        this.montereyWebApiProtocol = toString(props, MONTEREY_WEB_API_PROTOCOL_PROPERTY);
        this.montereyWebApiSslKeystore = toFile(props, MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY);
        this.montereyWebApiSslKeystoreData = toString(props, MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY);
        this.montereyWebApiSslKeystorePassword = toString(props, MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY);
        this.montereyWebApiSslKeyPassword = toString(props, MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY);
        this.loggingFileOverride = toFile(props, LOGGING_FILE_OVERRIDE_PROPERTY);
        this.sshPort = toInteger(props, SSH_PORT_PROPERTY);
    }

    private static String toString(Properties props, String key) {
        String result = props.getProperty(key);
        // Trims the value, and an all-blank one counts as absent: "  8443 " gives 8443, and "   "
        // gives null.
        return (result != null && result.trim().length() > 0) ? result.trim() : null;
    }

    private static Integer toInteger(Properties props, String key) {
        String val = toString(props, key);
        // Integer.valueOf accepts any int, negatives included, so no port range is checked; "80a"
        // throws NumberFormatException.
        return (val != null) ? Integer.valueOf(val) : null;
    }

    private static File toFile(Properties props, String key) {
        String val = toString(props, key);
        // The path is kept as written; a relative path is not resolved here.
        return (val != null) ? new File(val) : null;
    }

    /**
     * The settings, ports and protocol with their defaults, under their keys; for showing and
     * storing the account.
     */
    public Properties toProperties() {
        Properties result = new Properties();
        // Ports, protocol and ssh port go through their getters, so unset ones are written as
        // defaults, and a config rebuilt from these properties has them set where this one had
        // none.
        result.setProperty(MONTEREY_NODE_PORT_PROPERTY, Integer.toString(getMontereyNodePort()));
        result.setProperty(MONTEREY_HUB_LPP_PORT_PROPERTY, Integer.toString(getMontereyHubLppPort()));
        result.setProperty(MONTEREY_WEB_API_PORT_PROPERTY, Integer.toString(getMontereyWebApiPort()));
        result.setProperty(MONTEREY_WEB_API_PROTOCOL_PROPERTY, getMontereyWebApiProtocol());
        if (montereyWebApiSslKeystore != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY, montereyWebApiSslKeystore.getPath());
        }
        if (montereyWebApiSslKeystoreData != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY, montereyWebApiSslKeystoreData);
        }
        if (montereyWebApiSslKeystorePassword != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY, montereyWebApiSslKeystorePassword);
        }
        if (montereyWebApiSslKeyPassword != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY, montereyWebApiSslKeyPassword);
        }
        // Written from the field, not the getter, so a path to a missing file is still kept.
        if (loggingFileOverride != null) {
            result.setProperty(LOGGING_FILE_OVERRIDE_PROPERTY, loggingFileOverride.getPath());
        }
        result.setProperty(SSH_PORT_PROPERTY, Integer.toString(getSshPort()));
        return result;
    }

    /**
     * The settings the management node's provisioner needs. The keystore goes as its content,
     * base64-encoded, since its file is not on that machine.
     */
    public Properties generateResourceProvisionerConf() {
        // Built like toProperties except for the keystore, which is never sent as a path.
        Properties result = new Properties();
        result.setProperty(MONTEREY_NODE_PORT_PROPERTY, Integer.toString(getMontereyNodePort()));
        result.setProperty(MONTEREY_HUB_LPP_PORT_PROPERTY, Integer.toString(getMontereyHubLppPort()));
        result.setProperty(MONTEREY_WEB_API_PORT_PROPERTY, Integer.toString(getMontereyWebApiPort()));
        result.setProperty(MONTEREY_WEB_API_PROTOCOL_PROPERTY, getMontereyWebApiProtocol());
        String keystoreData = getMontereyWebApiSslKeystoreData();
        // Data already held wins; the file is read only when there is no data, and it is read
        // afresh on each call.
        if (keystoreData == null && montereyWebApiSslKeystore != null) {
            keystoreData = readBase64(montereyWebApiSslKeystore);
        }
        if (keystoreData != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY, keystoreData);
        }
        if (montereyWebApiSslKeystorePassword != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY, montereyWebApiSslKeystorePassword);
        }
        if (montereyWebApiSslKeyPassword != null) {
            result.setProperty(MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY, montereyWebApiSslKeyPassword);
        }
        if (loggingFileOverride != null) {
            result.setProperty(LOGGING_FILE_OVERRIDE_PROPERTY, loggingFileOverride.getPath());
        }
        result.setProperty(SSH_PORT_PROPERTY, Integer.toString(getSshPort()));
        return result;
    }

    private static String readBase64(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Reads the whole file into memory and encodes it as one base64 string.
                return Base64.encodeBase64String(StreamUtils.getBytesFromStream(in));
            } finally {
                // Closes in finally so the stream is released even when reading fails.
                in.close();
            }
        } catch (IOException e) {
            // A failure to open or read the file comes out as the runtime exception that
            // ExceptionUtils.throwRuntime builds, naming the file.
            throw ExceptionUtils.throwRuntime("Exception while reading "+file, e);
        }
    }

    /**
     * Overridable and read by getMontereyNodePort when no port is set, so a subclass can change
     * the node port's default; the web API and ssh defaults are constants with no such hook.
     */
    public int getDefaultMontereyNodePort() {
        return DEFAULT_MONTEREY_NODE_PORT;
    }

    public int getDefaultMontereyHubLppPort() {
        return DEFAULT_MONTEREY_HUB_LPP_PORT;
    }

    public int getMontereyNodePort() {
        // For example, with MONTEREY_NODE_PORT absent this gives 46000, or whatever a subclass's
        // getDefaultMontereyNodePort returns.
        return (montereyNodePort != null) ? montereyNodePort : getDefaultMontereyNodePort();
    }

    public void setMontereyNodePort(int montereyNodePort) {
        // The setter takes an int, so once a port is set it cannot be put back to unset.
        this.montereyNodePort = montereyNodePort;
    }

    public int getMontereyHubLppPort() {
        return (montereyHubLppPort != null) ? montereyHubLppPort : getDefaultMontereyHubLppPort();
    }

    public void setMontereyHubLppPort(int montereyHubLppPort) {
        this.montereyHubLppPort = montereyHubLppPort;
    }

    public int getMontereyWebApiPort() {
        // Falls back to the constant directly, unlike the node and hub ports.
        return (montereyWebApiPort != null) ? montereyWebApiPort : DEFAULT_MONTEREY_WEB_API_PORT;
    }

    public void setMontereyWebApiPort(int montereyWebApiPort) {
        this.montereyWebApiPort = montereyWebApiPort;
    }

    /** http or https */
    public String getMontereyWebApiProtocol() {
        // Any string is returned as set; it is not checked against http or https.
        return (montereyWebApiProtocol != null) ? montereyWebApiProtocol : DEFAULT_MONTEREY_WEB_API_PROTOCOL;
    }

    public void setMontereyWebApiProtocol(String montereyWebApiProtocol) {
        this.montereyWebApiProtocol = montereyWebApiProtocol;
    }

    /** The local keystore file for https, or null for none. */
    public File getMontereyWebApiSslKeystore() {
        return montereyWebApiSslKeystore;
    }

    public void setMontereyWebApiSslKeystore(File montereyWebApiSslKeystore) {
        this.montereyWebApiSslKeystore = montereyWebApiSslKeystore;
    }

    /** The keystore's content, base64-encoded, as received in the provisioner's properties; or null. */
    public String getMontereyWebApiSslKeystoreData() {
        return montereyWebApiSslKeystoreData;
    }

    public void setMontereyWebApiSslKeystoreData(String montereyWebApiSslKeystoreData) {
        this.montereyWebApiSslKeystoreData = montereyWebApiSslKeystoreData;
    }

    public String getMontereyWebApiSslKeystorePassword() {
        return montereyWebApiSslKeystorePassword;
    }

    public void setMontereyWebApiSslKeystorePassword(String montereyWebApiSslKeystorePassword) {
        this.montereyWebApiSslKeystorePassword = montereyWebApiSslKeystorePassword;
    }

    public String getMontereyWebApiSslKeyPassword() {
        return montereyWebApiSslKeyPassword;
    }

    public void setMontereyWebApiSslKeyPassword(String montereyWebApiSslKeyPassword) {
        this.montereyWebApiSslKeyPassword = montereyWebApiSslKeyPassword;
    }

    /**
     * The logging configuration to use on the nodes instead of their own; null if none is set or
     * if the file does not exist.
     */
    public File getLoggingFileOverride() {
        // The field keeps the path as given; only this getter filters it through DeploymentUtils,
        // while both writers use the raw path.
        return DeploymentUtils.toValidLoggingFileOrNull(loggingFileOverride);
    }

    public void setLoggingFileOverride(File loggingFileOverride) {
        this.loggingFileOverride = loggingFileOverride;
    }

    public int getSshPort() {
        return (sshPort != null) ? sshPort : DEFAULT_SSH_PORT;
    }

    public void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }
}
