/*
 * Unchecked exception for communication failures that may record which remote node was involved.
 * Constructors taking an Address wrap it in a BasicNodeId, the NodeId constructor stores it
 * directly, and the others leave it null.
 */
package com.soltator.monterey.comms.api;

import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.NodeId;

public class CommsException extends RuntimeException {
	private static final long serialVersionUID = -1870757845600821606L;

	private final NodeId remoteNode;

	public CommsException(String message) {
		super(message);
		remoteNode = null;
	}

	public CommsException(String message, Throwable cause) {
		super(message, cause);
		remoteNode = null;
	}

	public CommsException(String message, Address remoteNode) {
		super(message);
		this.remoteNode = (remoteNode != null) ? new BasicNodeId(remoteNode) : null;
	}

	public CommsException(Throwable e) {
		super(e);
		remoteNode = null;
	}

	public CommsException(Address remoteNode, Throwable e) {
		super(e);
		this.remoteNode = (remoteNode != null) ? new BasicNodeId(remoteNode) : null;
	}

	public CommsException(String message, Address remoteNode, Throwable cause) {
		super(message, cause);
		this.remoteNode = (remoteNode != null) ? new BasicNodeId(remoteNode) : null;
	}

	public CommsException(String message, NodeId remoteNode) {
		super(message);
		this.remoteNode = remoteNode;
	}

	/**
	 * True only when a remote node was recorded, whichever constructor supplied it.
	 */
	public boolean couldBeNodeRemoteNodeFailure() {
		return remoteNode != null;
	}

	public NodeId getRemoteNode() {
		return remoteNode;
	}
}
