/*
 * Holds a management instance's public hostname, region and instance id in package-private fields
 * set by a package-level constructor.
 */
package com.soltator.monterey.amazon.deploymentservice;

public class AmazonManagementMachine {
	
	String publicHostname;
	String region;
	String instanceId;
	
	AmazonManagementMachine(String publicHostname, String region, String instanceId) {
		this.publicHostname = publicHostname;
		this.region = region;
		this.instanceId = instanceId;
	}
	
	private AmazonManagementMachine() {
		// no-arg constructor for reflective instantiation
	}
}
