/*
 * Gives read access to network state: active locations, migrations and transitions in progress,
 * node types, per-node users and backups. It can also run a Runnable under a named lock whose
 * behaviour is chosen by a MutexScope. MutexScope is an empty marker, and BasicMutexScope fixes
 * three combinations of re-entrancy flags.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.util.Collection;
import java.util.Map;

public interface LegacyDmn1NetworkInfo extends CdmNetworkInfo {

	/**
	 * Returns the active locations.
	 */
	Collection<MontereyActiveLocation> getActiveLocations();

	boolean hasActiveMigration(String traceId);

	public boolean hasActiveTransition(NodeId nodeId);

	public void runTransactionWithLockOnScope(String id, Object mutexValue, MutexScope mutexScope, Runnable run);

	/**
	 * Get node's type, as of right now.
	 */
	public NodeType getType(NodeId node);
	
	/** 
	 * Returns the users of each node, keyed by node.
	 */
	public Map<NodeId, Map<String, Boolean>> getAllUsers();
	
	public Collection<NodeId> getBackupsOf(NodeId nodeId);
	
	
    public interface MutexScope {
	
    }

	/**
	 * The constructor is private, so only the three constants exist, and none sets
	 * mustBeReEntrant; GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT is typed as MutexScope, so reading its
	 * flags needs a cast.
	 */
	public static class BasicMutexScope implements MutexScope {
	
		public final boolean mustBeReEntrant;
		public final boolean canBeReEntrant;
		public final boolean waitIfReEntrant;
		
		/**
		 * Parameters run can, must, wait, unlike the field order.
		 */
		private BasicMutexScope(boolean canBeReEntrant, boolean mustBeReEntrant, boolean waitIfReEntrant) {
			this.canBeReEntrant = canBeReEntrant;
			this.mustBeReEntrant = mustBeReEntrant;
			this.waitIfReEntrant = waitIfReEntrant;
		}
		
		/**
		 * Re-entrant, and waits when re-entered.
		 */
		public final static BasicMutexScope GLOBAL_LOCK_REENTRANCY_MUST_WAIT = new BasicMutexScope(true, false, true);

		/**
		 * Re-entrant, but does not wait when re-entered.
		 */
		public final static MutexScope GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT = new BasicMutexScope(true, false, false);
		
		/**
		 * Not re-entrant.
		 */
		public final static BasicMutexScope GLOBAL_LOCK_NOT_REENTRANT = new BasicMutexScope(false, false, false);
        
	}
}
