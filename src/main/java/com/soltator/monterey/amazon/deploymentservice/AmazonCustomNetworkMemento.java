/*
 * Stores what is needed to reach and later stop an Amazon-hosted network: its summary plus the
 * management instance's hostname, region and instance id.
 */
package com.soltator.monterey.amazon.deploymentservice;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

public class AmazonCustomNetworkMemento implements CloudNetworkCustomMemento {

	private MontereyNetworkSummary networkSummary;
	/**
	 * Package-private, so AmazonDeploymentService reads region and instanceId directly when
	 * shutting the network down.
	 */
	String publicHostname;
	String region;
	String instanceId;
	
	AmazonCustomNetworkMemento(
			MontereyNetworkSummary networkSummary,
			String publicHostname,
			String region,
			String instanceId) {
		this.networkSummary = networkSummary;
		this.publicHostname = publicHostname;
		this.region = region;
		this.instanceId = instanceId;
	}
	
	private AmazonCustomNetworkMemento() {
		// for Java deserialization
	}
	
	@Override
	public MontereyNetworkSummary getNetworkSummary() {
		return networkSummary;
	}
	
	/**
	 * Always false for this memento type.
	 */
	@Override
	public boolean isTransient() {
		return false;
	}

	@Override
	public String toString() {
		return networkSummary+"; hostname="+publicHostname+"; region="+region+"; instanceId="+instanceId;
	}

}
