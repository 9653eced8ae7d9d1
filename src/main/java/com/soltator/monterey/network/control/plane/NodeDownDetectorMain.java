/*
 * Runs the detector by hand. It builds a socket-based node, a listener that prints down reports to
 * standard output, and a detector polling every 1000 ms with a 60000 ms response limit, then
 * tracks one node per command-line hostname.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;

import java.net.InetSocketAddress;

/**
 * For manual testing of node-down detector in isolation.
 */
public class NodeDownDetectorMain {

	public static void main(String[] args) {
		BasicSocketCommunications comms = new BasicSocketCommunications();
		BasicNode node = new BasicNode(new PropertiesContext(), comms, true);
		
		NodeDownDetector.NodeDownListener listener = new NodeDownDetector.NodeDownListener() {
			@Override
			public void onNodeDown(NodeId node, String description) {
				System.out.println("Node down: node="+node+"; description="+description);
			}
		};
		NodeDownDetectorImpl.NodeDownDetectorConfig conf = new NodeDownDetectorImpl.NodeDownDetectorConfig(1000, 60000);
		NodeDownDetectorImpl detector = new NodeDownDetectorImpl(node.getCommunications(), listener, conf);
		
		// With no arguments nothing is tracked, although polling still starts.
		for (String hostname : args) {
			detector.addNode(newNodeId(hostname));
		}
	}
	
	private static NodeId newNodeId(String hostname) {
		// Each target is addressed at port 43500 on the given host.
		return new BasicNodeId(new SocketAddress(new InetSocketAddress(hostname, 43500)));
	}
}
