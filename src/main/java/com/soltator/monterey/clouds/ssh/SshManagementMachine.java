/*
 * Describes a remote host reached over SSH that runs a management node, and drives that node's
 * lifecycle through shell scripts under a home directory. createNode runs the start script
 * remotely and reads the node's URL from its standard output, and release runs the kill script
 * with the same key. toExternalString and fromString turn the machine into a single key-value
 * configuration line and back. The SSH settings themselves are held by the superclass.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;
import com.soltator.util.proc.ProcessExecutionFailureException;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;
import com.soltator.util.text.ConfigParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SshManagementMachine extends SshableMachine implements Serializable {
	
	private static final long serialVersionUID = 4397876735062666441L;
	private static final Logger LOG = Loggers.getLogger(SshManagementMachine.class);

	/**
	 * Marker text that the start script prints just before the node's URL; createNode searches
	 * stdout for it.
	 */
	private static final String MANAGEMENT_STDOUT_URL_PREFIX = "started web server, on ";

	private final ResourceLocation location;
	/**
	 * Home directory as configured, possibly null; kept apart from homeDir so toExternalString
	 * writes back the configured value rather than the default.
	 */
	private final String rawHomeDir;
	private final String homeDir;
	private final String startScript;
	private final String killScript;

	public SshManagementMachine(
			ResourceLocation location,
			String sshAddress,
			String username,
			String sshKeyFile,
			HostKeyChecking hostKeyChecking,
			int port,
			String rawHomeDir) {
		super(sshAddress, username, sshKeyFile, hostKeyChecking, port);
		this.location = location;
		this.rawHomeDir = rawHomeDir;
		// With no configured home, for example, startScript becomes
		// ~/monterey-manager-node/scripts/osgi-management-node-start.sh.
		this.homeDir = (rawHomeDir == null ? "~/monterey-manager-node" : rawHomeDir);
		this.startScript = homeDir + "/" + "scripts/osgi-management-node-start.sh";
		this.killScript = homeDir + "/" + "scripts/management-node-kill.sh";
	}

	/**
	 * Starts a management node on this machine.
	 * 
	 * @return The management node's address ("url")
	 */
	public URL createNode() throws IOException {
		// The hex form of hashCode() tags the node, so a hash of 255 passes -key ff; release sends
		// the same key to the kill script, which only lines up if the hash is unchanged between
		// the two calls.
		List<String> sshCommand = buildSshCommand(Arrays.asList(startScript, "-key", Integer.toHexString(hashCode())));

		LOG.info("Creating management node, executing: " + StringUtils.join(sshCommand, " "));
		ExecResult result = ExecUtils.execBlocking(sshCommand);
		// A non-zero exit stops here, before any output is parsed.
		if (result.getExitval() != 0) {
			throw new ProcessExecutionFailureException(startScript, result.getExitval());
		}

		// Work out the URL from the output
		BufferedReader buff = new BufferedReader(new StringReader(result.getStdout()));
		String line;
		// Only the first line containing the prefix counts, and the URL is the rest of that line
		// after the prefix, trimmed.
		while ((line = buff.readLine()) != null) {
			int index = line.indexOf(MANAGEMENT_STDOUT_URL_PREFIX);
			if (index < 0) {
				continue;
			}

			int startIndex = index + MANAGEMENT_STDOUT_URL_PREFIX.length();
			String url = line.substring(startIndex).trim();
			try {
				return new URL(url);
			} catch (MalformedURLException e) {
				// A prefix followed by text that is not a valid URL fails at once rather than
				// scanning further lines.
				throw new IllegalStateException("Invalid URL for management node: url=" + url + "; line=" + line, e);
			}
		}
		
		// Reached when no line holds the prefix, including empty output; both streams go into the
		// message for diagnosis.
		throw new IllegalStateException("Management node URL not found when creating node: stdout=" + result.getStdout() + "; stderr=" + result.getStderr());
	}
	
	/**
	 * Releases a management node on this machine.
	 * 
	 * @throws ProcessExecutionFailureException if release fails
	 */
	public void release() throws IOException {
		LOG.info("Releasing management node on "+toString());
		List<String> sshCommand = buildSshCommand(Arrays.asList(killScript, "-key", Integer.toHexString(hashCode())));
		ExecResult result = ExecUtils.execBlocking(sshCommand);
		if (result.getExitval() != 0) {
			throw new ProcessExecutionFailureException(killScript, result.getExitval());
		}
	}

	public String toExternalString() {
		Map<String,String> map = new LinkedHashMap<String,String>();
		map.put("address", getSshAddress());
		map.put("location", location.toString());
		// Written even when null; address and location are the only other keys always written.
		map.put("montereyManagementHome", rawHomeDir);
		if (getUsername() != null) {
			map.put("sshUser", getUsername());
		}
		if (getSshKeyFile() != null) {
			map.put("sshKeyFile", getSshKeyFile());
		}
		if (getHostKeyChecking() != null) {
			map.put("hostKeyChecking", getHostKeyChecking().name());
		}
		// Port 0 stands for not set, matching the default fromString uses when sshPort is absent.
		if (getPort() != 0) {
			map.put("sshPort", Integer.toString(getPort()));
		}
		return ConfigParser.toLine(map);
	}
	
	public static SshManagementMachine fromString(String line) {
		String hostname = null;
		String location = null;
		String sshUser = null;
		String sshKeyFile = null;
		HostKeyChecking hostKeyChecking = null;
		int sshPort = 0;
		String networkHome = null;
		
		Map<String,String> parts = ConfigParser.parseMap(line);
		
		// Fewer than two entries cannot supply both an address and a location.
		if (parts.size() < 2) {
			throw new KnownRuntimeException("Invalid machine configuration: " + line);
		}
		
		if (parts.containsKey("address")) {
			hostname = parts.get("address");
		} else {
			hostname = CollectionsUtils.getAt(parts.keySet(), 0);
			if (parts.get(hostname) != null) throw new KnownRuntimeException("Invalid address in machine configuration: " + line);
		}
		
		if (parts.containsKey("location")) {
			location = parts.get("location");
			if (location == null) throw new KnownRuntimeException("Invalid location in machine configuration: " + line);
		} else {
			// Likewise, without a location key the second key is the location and must also be
			// bare.
			location = CollectionsUtils.getAt(parts.keySet(), 1);
			if (parts.get(location) != null) throw new KnownRuntimeException("Invalid location in machine configuration: " + line);
		}
		
		// Here and for the other optional keys, a key present with no value is rejected rather
		// than treated as absent.
		if (parts.containsKey("sshUser")) {
			sshUser = parts.get("sshUser");
			if (sshUser == null) throw new KnownRuntimeException("Invalid sshUser in machine configuration: " + line);
		}

		if (parts.containsKey("sshKeyFile")) {
			sshKeyFile = parts.get("sshKeyFile");
			if (sshKeyFile == null) throw new KnownRuntimeException("Invalid sshKeyFile in machine configuration: " + line);
		}

		if (parts.containsKey("hostKeyChecking")) {
			String hostKeyCheckingStrVal = parts.get("hostKeyChecking");
			if (hostKeyCheckingStrVal == null) throw new KnownRuntimeException("Invalid hostKeyChecking in machine configuration: " + line);
			try {
				// Upper-casing lets lower-case input such as yes match the enum constant names.
				hostKeyChecking = HostKeyChecking.valueOf(hostKeyCheckingStrVal.toUpperCase());
			} catch (IllegalArgumentException  e) {
				throw new KnownRuntimeException("Invalid hostKeyChecking (should be YES or NO) in machine configuration: " + line);
			}
		}

		if (parts.containsKey("sshPort")) {
			if (parts.get("sshPort") == null) throw new KnownRuntimeException("Invalid sshPort in machine configuration: " + line);
			try {
				// Non-numeric text is reported as a configuration error instead of escaping as
				// NumberFormatException.
				sshPort = Integer.parseInt(parts.get("sshPort"));
			} catch (NumberFormatException e) {
				throw new KnownRuntimeException("Invalid sshPort in machine configuration: " + line);
			}
		}
		
		if (parts.containsKey("montereyManagementHome")) {
			networkHome = parts.get("montereyManagementHome");
			if (networkHome == null) throw new KnownRuntimeException("Invalid montereyNetworkHome in machine configuration: " + line);
		}
		
		// Optional fields left out of the line stay null, or 0 for the port, and are passed to the
		// superclass as they are.
		return new SshManagementMachine(new BasicResourceLocation(location), hostname, sshUser, sshKeyFile, hostKeyChecking, sshPort, networkHome);
	}
	
	public ResourceLocation getLocation() {
		return location;
	}
	
	public String getRawHomeDir() {
		return rawHomeDir;
	}
}
