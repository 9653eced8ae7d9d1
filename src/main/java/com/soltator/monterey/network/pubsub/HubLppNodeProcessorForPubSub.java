/*
 * Runs an LPP node as a hub. It reuses the pub-sub LPP setup, then adds a backend that handles
 * messages going to satellites and processes messages coming back from them. The node description
 * it reports also lists the satellites the backend knows.
 */
package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.lpp.HubLppBackend;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;

public class HubLppNodeProcessorForPubSub extends LppNodeProcessorForPubSub {

	private HubLppBackend backend;

	public HubLppNodeProcessorForPubSub() {
	}
	
	@Override
	public void preAttach(Node node) {
		super.preAttach(node);
		backend = new HubLppBackend(node, lppComms, rttReporter, messageStats);
		// The superclass preAttach must run first, since it installs the pub-sub comms this
		// backend is built with. This call then replaces the client message handler that the
		// superclass set, so the backend handles the messages.
		super.setMessageHandler(backend.getToSatelliteMessageHandler());
		((BasicNode)node).addProcessor(backend.getFromSatelliteMessageProcessor());
	}
	
	@Override
	public void postDetach(Node node) {
		super.postDetach(node);
		backend.dispose();
	}
	
	@Override
	protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId address) {
		return new Dmn1MessageFactory.HubLppDescription(address, downstreamRouter, backend.getKnownSatellites(), getActiveDownstreamMigrationUids(), switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
	}
}
