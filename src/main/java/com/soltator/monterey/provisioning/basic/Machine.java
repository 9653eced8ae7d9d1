/*
 * Describes one SSH-reachable host at a location that runs network nodes through shell scripts
 * under a network home directory. createNode adds location, account, creation id and machine
 * address to the caller's properties, optionally copies a truststore to the host, and runs the
 * start script with all properties as one bash-escaped argument. release runs the kill script
 * keyed by the same creation id. SSH and copy work is inherited, and identity is the SSH address
 * plus location id.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Represents a machine which can be sshed into, and it can start monterey nodes on this machine. You could
 * run multiple nodes on the same machine; the {@code maxNodes} is how many nodes can be run there.
 */
public class Machine extends SshableMachine {
    private static final long serialVersionUID = -5015540169525700183L;

    private static final Logger LOG = Loggers.getLogger(Machine.class);
    
    private final String locationId;
    private final String accountId;
    private final String truststore;
    private final String networkHome;
    private final String startScript;
    private final String killScript;
    private final int maxNodes;
    
    public Machine(MontereyLocation location, CloudAccountId accountId, String sshAddress, String username, String sshKeyFile, String truststore, HostKeyChecking hostKeyChecking, int port, String networkHome, int maxNodes) {
        this(location.getId(), accountId.getId(), sshAddress, username, sshKeyFile, truststore, hostKeyChecking, port, networkHome, maxNodes);
    }
    
    public Machine(String locationId, String accountId, String sshAddress, String username, String sshKeyFile, String truststore, HostKeyChecking hostKeyChecking, int port, String networkHome, int maxNodes) {
        super(sshAddress, username, sshKeyFile, hostKeyChecking, port);
        this.locationId = locationId;
        this.accountId = accountId;
        this.truststore = truststore;
        // With no network home given, the scripts and truststore resolve under the default; for
        // example, the start script becomes
        // "~/monterey-network-node/scripts/osgi-network-node-start.sh".
        this.networkHome = (networkHome == null) ? "~/monterey-network-node" : networkHome;
        this.startScript = new StringBuilder()
                .append(this.networkHome)
                .append("/")
                .append("scripts/osgi-network-node-start.sh")
                .toString();
        this.killScript = new StringBuilder()
                .append(this.networkHome)
                .append("/")
                .append("scripts/network-node-kill.sh")
                .toString();
        // Stored as given with no range check; this class only reports it through
        // getMaxAllowedNodes.
        this.maxNodes = maxNodes;
    }

    @Override
    public String toString() {
        return getSshAddress() + "@" + locationId;
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so user, key file and port do not affect identity.
        return getSshAddress().hashCode()*31 + locationId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Machine)) return false;
        Machine o = (Machine) other;
        return getSshAddress().equals(o.getSshAddress()) && locationId.equals(o.locationId);
    }

    public String getLocationId() {
        return locationId;
    }
    
    public int getMaxAllowedNodes() {
        return maxNodes;
    }
    
    public void createNode(String creationId, final PropertiesContext properties, StringKeyValuePair ...sysProps) {
        // The node keys are added to a new context built from the caller's one.
        PropertiesContext propsCopy = new PropertiesContext(properties);
        propsCopy.getProperties().add("cdm.node.location", locationId);
        propsCopy.getProperties().add("cdm.node.account", accountId);
        propsCopy.getProperties().add("cdm.node.creation.uid", creationId);
        propsCopy.getProperties().add("cdm.node.machine", getSshAddress());
        propsCopy.getProperties().add("comms.preferredHostname", getSshAddress());
        if (truststore != null) {
            // Points the node at the remote path the local truststore file is copied to below, not
            // at the local path held in the field.
            propsCopy.getProperties().add("javax.net.ssl.trustStore", networkHome+"/"+"conf/truststore");
        }

        StringKeyValuePairList keyValuePairs = propsCopy.getProperties();
        // Extra system properties are appended after the node keys.
        for (StringKeyValuePair sysProp : sysProps) {
            keyValuePairs.add(sysProp.getKey(), sysProp.getValue());
        }
        
        List<String> args = new ArrayList<String>();
        args.add(startScript);
        args.add("-key");
        args.add(creationId);
        // All pairs are joined with newlines and wrapped by wrapBash so they reach the script as a
        // single shell word; two pairs become one argument holding two lines.
        args.add(StringEscapeHelper.wrapBash(StringUtils.join(keyValuePairs, "\n")));

        LOG.info("Creating node on "+getSshAddress()+": cmd="+args);
        try {
            if (truststore != null) {
                // The copy runs before the start script, so the file is in place when the node
                // starts.
                executeScp(truststore, networkHome+"/"+"conf/truststore");
            }
            executeSshAndLog(args);
        } catch (IllegalStateException e) {
            throw e;
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    public void release(String creationId) {
        List<String> args = new ArrayList<String>();
        args.add(killScript);
        args.add("-key");
        args.add(creationId);
        try {
            executeSshAndLog(args);
        } catch (IllegalStateException e) {
            // Matches on the exception's text: a failed kill containing "No such process" counts
            // as already terminated, so releasing a dead node is a no-op rather than an error.
            if (!e.toString().contains("No such process")) {
                throw e;
            } else {
                // The kill script fails if the process has already gone
                LOG.info("Network node process not running; termination is a no-op: creationId="+creationId+"; machine="+getSshAddress());
            }
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
