package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

import java.util.concurrent.TimeUnit;

public interface NodeDownDetector {

	static interface NodeDownListener {
		
		/**
		 * Note: the provided listener should quickly handle the response, such as sending a message to the event queue
		 * saying that the given target may be down. This listener will get called during the node-down-detector poll cycle.
		 */
		void onNodeDown(NodeId target, String msg);
	}

	void release();
	
	boolean isDown(NodeId target);
	
	void addNode(NodeId target);
	
	void removeNode(NodeId target);
	
	/**
	 * Add or update the amount of time that the node will be ignored for.
	 */
	void ignoreNodeFor(NodeId target, long duration, TimeUnit units);
	
	/**
	 * Asks for an extra check of the target ahead of the next poll cycle. Reports for untracked or
	 * ignored nodes, or made after release, have no effect.
	 */
	void reportSuspect(NodeId target);
}
