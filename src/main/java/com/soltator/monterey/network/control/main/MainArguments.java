/*
 * Collects the management node's start-up settings: a config directory, three config files that
 * default to fixed names inside it, an optional preferred socket address and a network id. One
 * constructor takes the values directly and only fills in missing file paths. The other parses
 * command-line arguments, applies every default, and refuses to finish unless all three files are
 * readable regular files.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class MainArguments {
    
    public static final String CONFIG_DIR_ARG_NAME="confdir";
    public static final String WEB_CONFIG_ARG_NAME="webConfig";
    public static final String MANAGEMENT_CONFIG_ARG_NAME="managementConfig";
    public static final String WEB_USERS_CONFIG_ARG_NAME="web-users";
    public static final String PREFERRED_SOCKET_ADDRESS_ARG_NAME="preferredSocketAddress";
    public static final String NETWORK_ID_ARG_NAME="networkId";
    
    /**
     * Only these names are checked by the parser and listed in the usage text. The starter also
     * looks up system properties by exactly these names, so a new argument must be added here too.
     */
    static final Collection<String> VALID_ARGS = Arrays.asList(CONFIG_DIR_ARG_NAME,WEB_CONFIG_ARG_NAME,MANAGEMENT_CONFIG_ARG_NAME, WEB_USERS_CONFIG_ARG_NAME, PREFERRED_SOCKET_ADDRESS_ARG_NAME, NETWORK_ID_ARG_NAME);

    public static final String DEFAULT_CONFIG_PATH = "./conf/";
    public static final String DEFAULT_WEB_CONFIG_FILE = "web.conf";
    public static final String DEFAULT_MANAGEMENT_CONFIG_FILE = "management.conf";
    public static final String DEFAULT_WEB_USERS_CONFIG_FILE = "web-users.conf";
    public static final String DEFAULT_NETWORK_ID = "unknown";
    
    public final File configDir;
    public final File webConfigFile;
    public final File managementConfigFile;
    public final File webUsersConfigFile;
    public final SocketAddress preferredSocketAddress;
    public final String networkId;
    
    /**
     * Null file arguments resolve to the default name under configDir. Unlike the parsing
     * constructor, nothing is checked on disk, and a null networkId or address is kept as given.
     */
    public MainArguments(File configDir, File webConfigFile, File managementConfigFile, File webUsersConfigFile, SocketAddress preferredSocketAddress, String networkId) {
        this.configDir = configDir;
        this.webConfigFile = (webConfigFile != null) ? webConfigFile : new File(configDir, DEFAULT_WEB_CONFIG_FILE);
        this.managementConfigFile = (managementConfigFile != null) ? managementConfigFile : new File(configDir, DEFAULT_MANAGEMENT_CONFIG_FILE);
        this.webUsersConfigFile = (webUsersConfigFile != null) ? webUsersConfigFile : new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE);
        this.preferredSocketAddress = preferredSocketAddress;
        this.networkId = networkId;
    }
    
    public MainArguments(String[] args) throws CliException, NodeInitialisationException {
        final CliParser parser = new CliParser(args);
        // The arguments are validated against VALID_ARGS before any value is read.
        parser.validate(Collections.<String>emptyList(), VALID_ARGS);

        // configDir is read first because the three file defaults below are built under it; for
        // example, an argument confdir=/opt/m with no webConfig gives /opt/m/web.conf.
        configDir = parser.getOptionalFileArg(CONFIG_DIR_ARG_NAME,new File(DEFAULT_CONFIG_PATH));
        webConfigFile = parser.getOptionalFileArg(WEB_CONFIG_ARG_NAME,new File(configDir,DEFAULT_WEB_CONFIG_FILE));
        managementConfigFile = parser.getOptionalFileArg(MANAGEMENT_CONFIG_ARG_NAME,new File(configDir,DEFAULT_MANAGEMENT_CONFIG_FILE));
        webUsersConfigFile = parser.getOptionalFileArg(WEB_USERS_CONFIG_ARG_NAME,new File(configDir,DEFAULT_WEB_USERS_CONFIG_FILE));
        InetSocketAddress preferredInetSocketAddress = parser.getOptionalSocketAddressArg(PREFERRED_SOCKET_ADDRESS_ARG_NAME,null);
        preferredSocketAddress =  preferredInetSocketAddress != null ? new SocketAddress(preferredInetSocketAddress) : null;
        networkId = parser.getOptionalArg(NETWORK_ID_ARG_NAME, DEFAULT_NETWORK_ID);

        // The checks run only after every final field is assigned, in the order web, management,
        // web-users, so only the first unreadable file is reported; the address and network id are
        // not checked.
        if(!webConfigFile.isFile()||!webConfigFile.canRead()){
            throw new NodeInitialisationException("Cannot read web file " + webConfigFile);
        }
        if(!managementConfigFile.isFile()||!managementConfigFile.canRead()){
            throw new NodeInitialisationException("Cannot read management file " + managementConfigFile);
        }
        if(!webUsersConfigFile.isFile()||!webUsersConfigFile.canRead()){
            throw new NodeInitialisationException("Cannot read web-users file " + webUsersConfigFile);
        }
    }
    

    @Override
    public String toString() {
        return "configDir="+configDir+"; "
            +"webFile="+webConfigFile+"; "
            +"managementFile="+managementConfigFile+"; "
            +"webUsersFile="+webUsersConfigFile+"; "
            +"preferredSocketAddress="+preferredSocketAddress+"; "
            +"networkId="+networkId;
    }
}
