/*
 * Keeps a fixed set of machines split between a free set and a used map from machine to requesting
 * username. A request moves a machine from the free set to the used map, and a release moves it
 * back. Each request, release and describe call is synchronized on the instance, so concurrent web
 * requests see each move as one step. describeAllocation takes its snapshot under the same lock.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

class MachineRegistryImpl implements MachineRegistry {

    private static final Logger LOG = Loggers.getLogger(MachineRegistryImpl.class);
	
	/**
	 * Immutable full membership, used to tell unknown machines apart from known but unallocated
	 * ones.
	 */
	private final Set<MontereyMachine> all;
	/**
	 * Insertion order is kept, so a released machine rejoins after the machines that were already
	 * free.
	 */
	private final Set<MontereyMachine> freePool = new LinkedHashSet<MontereyMachine>();
	private final Map<MontereyMachine, String> usedPool = new LinkedHashMap<MontereyMachine, String>();
	
	public MachineRegistryImpl(Collection<MontereyMachine> machines) {
		// ImmutableSet.copyOf drops repeats, so the size check below detects duplicates: input [a,
		// b, a] gives a set of 2 against 3 inputs, and the constructor throws.
		all = ImmutableSet.copyOf(machines);
		freePool.addAll(all);
		
		if (all.size() != machines.size()) {
			throw new IllegalArgumentException("Must not have duplicates in machine pool: "+
					"duplicates="+CollectionsUtils.findDuplicates(machines)+
					"; all-machines="+machines);
		}
	}

	@Override
	public synchronized MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException {
		// all machines in the pool are treated as public
		return requestAnyMachine(username);
	}

	@Override
	public synchronized MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException {
		if (freePool.isEmpty()) {
			LOG.warning("Request-machine received: username="+username+"; result=<none available>");
			throw new InsufficientResourceException("No available machines");
		}

		MontereyMachine result = CollectionsUtils.removeAt(freePool, 0);
		usedPool.put(result, username);

		LOG.info("Request-machine received: username="+username+"; result="+result);

		return result;
	}

	@Override
	public synchronized boolean releaseMachine(String username, MontereyMachine machine) {
		if (!all.contains(machine)) {
			LOG.warning("Release-machine received for unknown machine: username="+username+"; machine="+machine);
			throw new IllegalArgumentException("Unknown machine "+machine);
		}
		if (!usedPool.containsKey(machine)) {
			LOG.warning("Release-machine received for unallocated machine (ignoring): username="+username+"; machine="+machine);
			// A known machine sits in exactly one of the two pools, so one that is missing from
			// the used map must be free.
			assert freePool.contains(machine) : "machine="+machine+"; username="+username+"; usedPool="+usedPool+"; freePool="+freePool+"; all="+all;
			return false;
		}
		// Any caller may release a machine; a different username is only logged.
		if (!usedPool.get(machine).equals(username)) {
			LOG.warning("Release-machine received with unmatching username (releasing anyway): username="+username+"; "+
					"current-username="+usedPool.get(machine)+"; machine="+machine);
		}
		usedPool.remove(machine);
		freePool.add(machine);
		return true;
	}

	synchronized MachineRegistryDump describeAllocation() {
		return new MachineRegistryDump(freePool, usedPool);
	}
}
