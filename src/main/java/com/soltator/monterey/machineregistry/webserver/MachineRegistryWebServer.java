package com.soltator.monterey.machineregistry.webserver;

import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.server.RealmSecurityHandlerFactory;
import com.soltator.util.web.server.SecurityHandlerFactory;
import com.soltator.util.web.server.WebApiServer;
import com.soltator.util.web.server.WebConfig;
import com.soltator.util.web.server.WebServerHandler;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class MachineRegistryWebServer extends WebApiServer {

	protected static final Logger LOG = Logger.getLogger(MachineRegistryWebServer.class.getCanonicalName());
	
	public static final String ADMIN_USERNAME = "admin";
	public static final String ADMIN_ROLE = "admin";
	public static final String REALM = "monterey-management";
	public static final AuthenticationMethod METHOD = AuthenticationMethod.DIGEST;
	
	private static final List<RealmSecurityHandlerFactory.ConstraintConfig> ROLE_CONSTRAINTS = Arrays.asList(new RealmSecurityHandlerFactory.ConstraintConfig(ADMIN_ROLE, new String [] {ADMIN_ROLE}, "/*"));

	public MachineRegistryWebServer(WebServerHandler webHandler, WebConfig webConfig, File usersFile) {
		this(webHandler, webConfig, new RealmSecurityHandlerFactory(REALM, usersFile, ROLE_CONSTRAINTS));
	}
	
	private MachineRegistryWebServer(WebServerHandler webHandler, WebConfig webConfig, SecurityHandlerFactory securityHandlerFactory) {
		super(securityHandlerFactory, webHandler);
		
		setPort(webConfig.port);
		setProtocol(webConfig.protocol);
		// This is an exact match on https, as in the arguments parser; other protocols leave the
		// SSL settings unset.
		if (webConfig.protocol.equals("https")) {
			setSslKeystore(webConfig.getSslKeystore());
			setSslKeystorePassword(webConfig.getSslKeystorePassword());
			setSslKeyPassword(webConfig.getSslKeyPassword());
		}
		setPreferredAddress(webConfig.preferredAddress);
	}
}
