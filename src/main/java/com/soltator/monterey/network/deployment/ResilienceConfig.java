/*
 * Immutable resilience settings: a mode, a replication mode, a replica count and an optional
 * strategy name, checked in the constructor. The fields are public and final, so callers read them
 * directly.
 */
package com.soltator.monterey.network.deployment;

import java.io.Serializable;

public class ResilienceConfig implements Serializable {

    private static final long serialVersionUID = 4536918022751787928L;
    
    public final ResilienceMode mode;
    public final ResilienceReplicationMode replicationMode;
    public final int numReplicas;
    public final String strategy;
    
    public ResilienceConfig(ResilienceMode mode, int numReplicas) {
        // Defaults to SYNC replication and no strategy.
        this(mode, ResilienceReplicationMode.SYNC, numReplicas, null);
    }
    
    public ResilienceConfig(ResilienceMode mode, ResilienceReplicationMode replicationMode, int numReplicas, String strategy) {
        this.mode = mode;
        // For NONE the given replication mode is replaced by SYNC, so a null is allowed there.
        this.replicationMode = (mode == ResilienceMode.NONE) ? ResilienceReplicationMode.SYNC : replicationMode;
        this.numReplicas = numReplicas;
        this.strategy = strategy;
        
        // Fields are assigned before the checks so each message can print the rejected values via
        // toString. Rules: mode non-null; non-NONE needs a replication mode; replicas at least
        // zero; NONE needs zero and other modes at least one, e.g. CHECKPOINT with 0 throws
        // IllegalArgumentException.
        if (mode==null) {
            throw new NullPointerException("Invalid resilience configuration (mode must be set): " + toString());
        } else if (mode != ResilienceMode.NONE && replicationMode == null) { 
            throw new NullPointerException("Invalid resilience configuration (replication mode must be set): " + toString());
        } else if (numReplicas < 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (replicas must not be negative): " + toString());
        } else if (mode == ResilienceMode.NONE && numReplicas > 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (cannot have replicas when mode is NONE): " + toString());
        } else if (mode != ResilienceMode.NONE && numReplicas == 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (must have replicas when resilience mode is "+mode+"): " + toString());
        }
    }
    
    @Override
    public String toString() {
        // The strategy is printed only when set; the replication mode is not printed.
        return 
                "mode="+mode+"; " +
                "replicas="+numReplicas + 
                (strategy != null ? "; strategy="+strategy : "");
    }
}
