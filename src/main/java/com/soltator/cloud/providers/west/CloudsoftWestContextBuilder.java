/*
 * Makes a vCloud context builder whose only added context module is the CloudsoftWest
 * compute-service module, keeping everything else from VCloudContextBuilder.
 */
package com.soltator.cloud.providers.west;

import com.soltator.cloud.providers.west.config.CloudsoftWestComputeServiceContextModule;
import com.google.inject.Module;

import java.util.List;
import java.util.Properties;

import org.jclouds.vcloud.VCloudContextBuilder;

public class CloudsoftWestContextBuilder extends VCloudContextBuilder {

	public CloudsoftWestContextBuilder(Properties props) {
		super(props);
	}

	@Override
	protected void addContextModule(List<Module> modules) {
		// The module is appended to the list the parent builds rather than replacing it.
		modules.add(new CloudsoftWestComputeServiceContextModule());
	}
	
}
