/*
 * Adapts a jclouds node to the provisioning Machine type. The constructor copies the SSH address,
 * username, key file, host-key-checking flag and port from an SshableMachine, and it keeps the
 * NodeMetadata for getNode. Node creation and release are refused with
 * UnsupportedOperationException, so the object only describes a machine that is already reachable.
 */
package com.soltator.monterey.jclouds;

import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.collections.StringKeyValuePair;

import org.jclouds.compute.domain.NodeMetadata;

public class JCloudsMachine extends Machine {
    private static final long serialVersionUID = -1360928662845933347L;
    
    /**
     * Node metadata supplied at construction; getNode returns this same reference.
     */
    private NodeMetadata node;
    
    public JCloudsMachine(SshableMachine sshableMachine, NodeMetadata node) {
        // The remaining superclass arguments are left null, except the last one, which is
        // Integer.MAX_VALUE.
        super((String)null, (String)null, sshableMachine.getSshAddress(), sshableMachine.getUsername(), sshableMachine.getSshKeyFile(), null, sshableMachine.getHostKeyChecking(), sshableMachine.getPort(), (String)null, Integer.MAX_VALUE);
        this.node = node;
    }

    @Override
    public void createNode(String creationId, PropertiesContext properties, StringKeyValuePair... sysProps) {
        throw new UnsupportedOperationException("Cannot call createNode for jclouds");
    }

    @Override
    public void release(String creationId) {
        throw new UnsupportedOperationException("Cannot call release for jclouds");
    }
    
    public NodeMetadata getNode() {
        return node;
    }
}
