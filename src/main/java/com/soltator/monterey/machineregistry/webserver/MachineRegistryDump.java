/*
 * Read-only snapshot of free machines and of allocated machines mapped to their usernames,
 * serialised to JSON by the web handler's describe endpoint.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

public class MachineRegistryDump {

	private Collection<MontereyMachine> freePool;
	private Map<MontereyMachine, String> usedPool;

	/**
	 * Guava copies detach the snapshot from the registry's live collections and reject null
	 * elements, keys and values.
	 */
	public MachineRegistryDump(Collection<MontereyMachine> freePool, Map<MontereyMachine, String> usedPool) {
		this.freePool = ImmutableList.copyOf(freePool);
		this.usedPool = ImmutableMap.copyOf(usedPool);
	}
	
	public Collection<MontereyMachine> getFreePool() {
		return freePool;
	}
	
	public Map<MontereyMachine, String> getUsedPool() {
		return usedPool;
	}
}
