/*
 * Builds and starts the machine-registry web service. It loads the machine list from the
 * configured file and builds the web config, then wires the registry into the handler and the
 * handler into the authenticated web server. The server reference serves as the started flag
 * checked by getWebApiUrl and shutdown.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.cli.CliException;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MachineRegistryStarter {

	private static final Logger LOG = Loggers.getLogger(MachineRegistryStarter.class);

	private MachineRegistryWebServer webServer;
	private MachineRegistryWebHandler webHandler;
	private WebConfig webConfig;

	public static void main(String[] args) throws CliException {
		MachineRegistryStarter starter = new MachineRegistryStarter();
		starter.start(new MachineRegistryMainArguments(args));
	}
	
	public URL getWebApiUrl() {
		// Only valid after start has created the server.
		if (webServer == null) throw new IllegalStateException("Machine registry web-server is not started");
		
		return webServer.getBaseUrl();
	}
	
	public void start(MachineRegistryMainArguments args) {
		LOG.info("Starting machine-registry: "+args);
		List<MontereyMachine> machines = MontereyMachines.fromFile(args.machinesConfigFile);
		File webCredentialsFile = args.webUsersConfigFile;
		webConfig = new WebConfig(true, args.preferredPort, args.protocol, args.preferredAddress);
		if (args.protocol.equals("https")) {
			// For https, args.sslKeystore must be non-null, which the String[] arguments
			// constructor provides.
			webConfig.setSslKeystore(args.sslKeystore.getPath());	
			webConfig.setSslKeystorePassword(args.sslKeystorePassword);
			webConfig.setSslKeyPassword(args.sslKeyPassword);
		}
		
		MachineRegistryImpl machineRegistry = new MachineRegistryImpl(machines);
		webHandler = new MachineRegistryWebHandler(machineRegistry);
		// The server field is set before start is attempted, so shutdown also reaches a server
		// whose start failed.
		webServer = new MachineRegistryWebServer(webHandler, webConfig, webCredentialsFile);
		
		try {
			webServer.start();
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime("Failed to start web-server", e);
		}
	}

	public void shutdown() {
		if (webServer != null) {
			try {
				webServer.stop();
			} catch (Exception e) {
				// Stop errors are logged and swallowed, so shutdown does not throw from stopping.
				LOG.log(Level.WARNING, "Error stopping web server for control plane", e);
			}
		}
	}
}
