/*
 * Resolves the registry's startup settings either from explicit values or from command-line
 * options, with file paths defaulting to names inside a config directory. The String[] constructor
 * validates option names against VALID_ARGS and resolves each setting with its default. It then
 * checks that both config files are readable and, for https only, resolves the keystore and its
 * passwords. The other constructor only fills in missing file paths and leaves the SSL fields
 * null. MachineRegistryStarter.start reads the public fields.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class MachineRegistryMainArguments {
	
	//Command line arguments.
	static final String CONFIG_DIR_ARG_NAME = "confdir";
	static final String WEB_USERS_CONFIG_ARG_NAME = "web-users";
	static final String MACHINES_CONFIG_ARG_NAME = "machines";
	static final String PREFERRED_SOCKET_ADDRESS_ARG_NAME = "preferredSocketAddress";
	static final String PREFERRED_PORT_ARG_NAME = "preferredPort";
	static final String PROTOCOL_ARG_NAME = "protocol";
	static final String SSL_KEYSTORE_ARG_NAME = "keystore";
	static final String SSL_KEYSTORE_PASSWORD_ARG_NAME = "keystorePassword";
	static final String SSL_KEY_PASSWORD_ARG_NAME = "keyPassword"; 
	static final Collection<String> VALID_ARGS = Arrays.asList(
			CONFIG_DIR_ARG_NAME,
			WEB_USERS_CONFIG_ARG_NAME,
			MACHINES_CONFIG_ARG_NAME, 
			PREFERRED_SOCKET_ADDRESS_ARG_NAME,
			PREFERRED_PORT_ARG_NAME,
			PROTOCOL_ARG_NAME,
			SSL_KEYSTORE_ARG_NAME,
			SSL_KEYSTORE_PASSWORD_ARG_NAME,
			SSL_KEY_PASSWORD_ARG_NAME);
	
	// Default values.
	static final String DEFAULT_CONFIG_PATH ="./conf/";
	static final String DEFAULT_MACHINES_CONFIG_FILE = "machines.conf";
	static final String DEFAULT_WEB_USERS_CONFIG_FILE = "web-users.conf";
	static final String DEFAULT_KEYSTORE = "keystore";
	static final int DEFAULT_PORT = 8080;
	
	public final File webUsersConfigFile;
	public final File machinesConfigFile;
	public final String preferredAddress;
	public final int preferredPort;
	public final String protocol;
	/**
	 * These stay null unless the String[] constructor sees protocol https; the starter reads them
	 * only in that case.
	 */
	public File sslKeystore = null;
	public String sslKeystorePassword = null;
	public String sslKeyPassword = null;
	
	public MachineRegistryMainArguments(File configDir, File webUsersConfigFile, File machinesConfigFile, String preferredSocketAddress, int preferredPort, String protocol) {
		// A null file falls back to its default name inside configDir, e.g. configDir ./conf/ with
		// a null webUsersConfigFile gives ./conf/web-users.conf; no readability check is made
		// here.
		this.webUsersConfigFile = webUsersConfigFile != null ? webUsersConfigFile : new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE);
		this.machinesConfigFile = machinesConfigFile != null ? machinesConfigFile : new File(configDir, DEFAULT_MACHINES_CONFIG_FILE);
		this.preferredAddress = preferredSocketAddress;
		this.preferredPort = preferredPort;
		this.protocol = protocol;
	}
	
	public MachineRegistryMainArguments(String[] args) throws CliException {
		CliParser parser = new CliParser(args);
		parser.validate(Collections.<String>emptyList(), VALID_ARGS);
		
		// Explicit file options override the config directory: with no options the files resolve
		// to ./conf/web-users.conf and ./conf/machines.conf, the port to 8080 and the protocol to
		// http.
		final File configDir = parser.getOptionalFileArg(CONFIG_DIR_ARG_NAME, new File(DEFAULT_CONFIG_PATH));
		webUsersConfigFile = parser.getOptionalFileArg(WEB_USERS_CONFIG_ARG_NAME, new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE));
		machinesConfigFile = parser.getOptionalFileArg(MACHINES_CONFIG_ARG_NAME, new File(configDir, DEFAULT_MACHINES_CONFIG_FILE));
		preferredAddress = parser.getOptionalArg(PREFERRED_SOCKET_ADDRESS_ARG_NAME, null);
		preferredPort = parser.getOptionalIntegerArg(PREFERRED_PORT_ARG_NAME, DEFAULT_PORT);
		protocol = parser.getOptionalArg(PROTOCOL_ARG_NAME, "http");
		
		// Both files must exist as regular readable files, so a bad path fails here with the
		// resolved path in the message.
		if (!webUsersConfigFile.isFile() || !webUsersConfigFile.canRead()) {
			throw new IllegalStateException("Cannot read web-users file "+webUsersConfigFile);
		}
		if (!machinesConfigFile.isFile() || !machinesConfigFile.canRead()) {
			throw new IllegalStateException("Cannot read machines-config file "+machinesConfigFile);
		}
		// The comparison is exact and case-sensitive, so only the literal value https loads SSL
		// settings; the keystore defaults to keystore inside configDir and both passwords default
		// to null.
		if (protocol.equals("https")) {
			sslKeystore = parser.getOptionalFileArg(SSL_KEYSTORE_ARG_NAME, new File(configDir, DEFAULT_KEYSTORE));
			sslKeystorePassword = parser.getOptionalArg(SSL_KEYSTORE_PASSWORD_ARG_NAME, null);
			sslKeyPassword = parser.getOptionalArg(SSL_KEY_PASSWORD_ARG_NAME, null);
		}
	}
	
	@Override
	public String toString() {
		// The SSL keystore and passwords are left out of this string, which the starter logs at
		// startup.
		return "webUsersFile="+webUsersConfigFile+"; "+ 
				"machinesFile="+machinesConfigFile+"; "+ 
				"preferredSocketAddress="+preferredAddress+"; "+
				"preferredPort="+preferredPort+"; "+
				"protocol="+protocol;
	}
	
}
