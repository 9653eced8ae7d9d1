package com.soltator.monterey.node.api;

import java.io.Serializable;

/**
 * An identifier of a node, which should either be a {@link VirtualNodeId} or resolvable to a
 * single address by the {@link NodeCommunicationsWriter#resolve(NodeId)} method.
 * 
 */
public interface NodeId extends Serializable {

}
