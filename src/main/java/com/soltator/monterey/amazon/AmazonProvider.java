/*
 * Holds the provider id string used for the EC2 provider.
 */
package com.soltator.monterey.amazon;

public interface AmazonProvider {

	String PROVIDER_ID = "aws-ec2";
	
}
