/*
 * Adapts a ResilienceProcessor.ResilienceContextHandler to the ResilienceSupport API. Checkpoints,
 * deltas and duplicate queries are passed unchanged to the one handler fixed at construction.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.StateBackup;

import java.io.Serializable;

public class ResilienceSupportImpl implements ResilienceSupport {

    private final ResilienceProcessor.ResilienceContextHandler handler;

    public ResilienceSupportImpl(ResilienceProcessor.ResilienceContextHandler handler) {
        this.handler = handler;
    }
    
    public void checkpoint(Serializable state) {
        handler.checkpoint(state);
    }

    /**
     * Maps delta onto the handler's replicateDelta; how the delta is replicated is up to the
     * handler.
     */
    public void delta(StateBackup.StateDelta delta) {
        handler.replicateDelta(delta);
    }
    
    public boolean isCurrentPotentialDuplicate() {
        return handler.isCurrentPotentialDuplicate();
    }
}
