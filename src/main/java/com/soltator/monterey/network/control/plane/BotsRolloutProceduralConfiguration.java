/*
 * Holds a fixed list of bot nodes, a target node for each bot, and two workrate reporting values.
 * The values are gathered through a mutable Builder and frozen by build. The private constructor
 * copies the builder's collections into unmodifiable ones and rejects any set in which a bot lacks
 * a non-null target.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable configuration for rolling out bot nodes.
 */
final class BotsRolloutProceduralConfiguration {
    public final List<NodeId> bots;
    public final Map<NodeId,NodeId> targets;
    public final long workrateReportingPeriod;
    public final long workrateReportingPeriodVariance;
    
    public static class Builder {
        /**
         * A LinkedHashSet drops repeated bots while keeping first-insertion order, which becomes
         * the list order.
         */
        private final Set<NodeId> bots = new LinkedHashSet<NodeId>();
        private final Map<NodeId,NodeId> targets = new LinkedHashMap<NodeId,NodeId>();
        /**
         * These defaults apply when the matching setters are never called.
         */
        private long workrateReportingPeriod = 1000;
        private long workrateReportingPeriodVariance = 100;
        
        public BotsRolloutProceduralConfiguration build() {
            return new BotsRolloutProceduralConfiguration(this);
        }
        
        public void  addBot(Collection<NodeId> newVal) {
            this.bots.addAll(newVal);
        }
        public void setTarget(NodeId bot, NodeId target) { 
            // A second call for the same bot replaces the earlier target; targets for nodes that
            // are not bots are kept and still pass validation.
            targets.put(bot, target); 
        }
        public void setWorkrateReportingPeriod(long val) {
            this.workrateReportingPeriod = val;
        }
        public void setWorkrateReportingPeriodVariance(long val) {
            this.workrateReportingPeriodVariance = val;
        }
    }
    
    private BotsRolloutProceduralConfiguration(Builder builder) {
        // Copies are taken so that later Builder calls cannot change a configuration that is
        // already built.
        this.bots = Collections.unmodifiableList(new ArrayList<NodeId>(builder.bots));
        this.targets = Collections.unmodifiableMap(new LinkedHashMap<NodeId,NodeId>(builder.targets));
        this.workrateReportingPeriod = builder.workrateReportingPeriod;
        this.workrateReportingPeriodVariance = builder.workrateReportingPeriodVariance;
        
        // Fields are set first so toString can describe the rejected state. For example, bots a
        // and b with only a mapped, or with a mapped to null, throws, while no bots and no targets
        // passes.
        if (targets.keySet().containsAll(bots) && !targets.values().contains(null)) {
            // OK
        } else {
            throw new IllegalArgumentException("Not all bots have a valid target: "+toString());
        }
    }
    
    @Override
    public String toString() {
        // Prints the bot count after a fixed prefix, then the bots and targets.
        return "0+0+0+0+"+bots.size()+"; bots="+bots+"; targets="+targets;
    }

}
