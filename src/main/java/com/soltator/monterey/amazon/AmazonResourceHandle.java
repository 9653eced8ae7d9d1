/*
 * Resource handle for an EC2 instance that is created with only a creation id and location. The
 * instance id and machine stay null until finishInitialisation sets both together.
 */
package com.soltator.monterey.amazon;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;
import com.soltator.monterey.provisioning.basic.Machine;

public final class AmazonResourceHandle extends AbstractResourceHandle {
	private String instanceId;
	private Machine machine;
	
	public AmazonResourceHandle(String creationId, MontereyLocation location) {
		super(creationId, location);
	}
	
	/**
	 * Synchronized, but the getters are not, so they return null if called before this runs.
	 */
	public final synchronized void finishInitialisation(String instanceId, Machine machine) {
		this.instanceId = instanceId;
		this.machine = machine;
	}

	public final Machine getMachine() {
		return machine;
	}
	
	public final String getInstanceId() {
		return instanceId;
	}
}
