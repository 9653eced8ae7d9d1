/*
 * Plans rollouts for the management node: it picks spare nodes from the expected topology, gives
 * each new node a router, each bot a hub LPP and each segment a mediator. Every candidate list
 * goes through getFilteredNodeSummaries, which keeps only expected nodes believed up. Router
 * choice goes through findNearestLeastUsed, which ranks by location distance and then by input
 * count, including links planned earlier in the same call and held in a per-call map. Spares
 * chosen for one role are collected in a set shared across the call, so later roles never reuse
 * them. In pub-sub networks the routers are the observed JMS brokers; otherwise they are the
 * expected MRs or TPs. The offload check reuses these router and mediator sets.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.WeightedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Chooses nodes for the plumber, from the expected topology.
 * <ul>
 * <li>Spares are taken from the requested location, in the order they came online.
 * <li>A node is connected to the nearest router of the right kind (by
 *     {@link LocationUtils#distanceToLocation}), and among equally near ones to the one with fewest
 *     inputs: LPPs and LPP backups to an MR, mediators to a TP, bots to a hub LPP. In a pub-sub
 *     network the routers are the JMS brokers.
 * <li>A segment goes to the least loaded mediator (fewest segments) that its location constraint
 *     accepts.
 * </ul>
 */
class BasicRolloutStrategy implements RolloutStrategy {

    private static final Logger LOG = Loggers.getLogger(BasicRolloutStrategy.class);

    /**
     * Source of node types, summaries, believed-up state, segment allocations and inputs for every
     * decision.
     */
    private final ManagementNodeExpectedTopology expectedTopology;
    /**
     * Used only for JMS brokers and for the location of nodes that the expected topology has no
     * summary for.
     */
    private final ManagementNodeObservedTopology observedTopology;
    /**
     * Decides whether routers are JMS brokers (PUB_SUB) or MRs and TPs.
     */
    private final NodeTransport transport;

    BasicRolloutStrategy(ManagementNodeExpectedTopology expectedTopology, ManagementNodeObservedTopology observedTopology, NodeTransport transport) {
        this.expectedTopology = expectedTopology;
        this.observedTopology = observedTopology;
        this.transport = transport;
    }
    
    // ------------------------------------------------------------------------------------------
    // OptimalNodeUtil

    @Override
    public Collection<NodeId> getFilteredNodes(Dmn1NodeType nodeType, LocationConstraint preference, MontereyActiveLocation locationRequest, Collection<NodeId> target, Collection<NodeId> toIgnore) {
        // Keeps the order in which getFilteredNodeSummaries returns the nodes.
        Collection<NodeId> result = new ArrayList<NodeId>();
        for (NodeSummary summary : getFilteredNodeSummaries(nodeType, preference, locationRequest, target, toIgnore)) {
            result.add(summary.getNodeId());
        }
        return result;
    }

    /**
     * The expected nodes of the type that are believed up, accepted by the constraint, in the
     * location, among the targets and not ignored (each filter applying only when non-null).
     */
    @Override
    public Collection<NodeSummary> getFilteredNodeSummaries(Dmn1NodeType nodeType, LocationConstraint preference, MontereyActiveLocation locationRequest, Collection<NodeId> target, Collection<NodeId> toIgnore) {
        if (nodeType == null) throw new NullPointerException("Node type must not be null");
        Collection<NodeSummary> result = new ArrayList<NodeSummary>();
        // A node of the type that has no summary is skipped, because location filters need one.
        Map<NodeId, NodeSummary> summaries = expectedTopology.getNodeSummaries();
        for (NodeId node : expectedTopology.getAllOfType(nodeType)) {
            NodeSummary summary = summaries.get(node);
            if (summary == null || !expectedTopology.isBelievedUp(node)) continue;
            if (target != null && !target.contains(node)) continue;
            if (toIgnore != null && toIgnore.contains(node)) continue;
            // The constraint judges the node's Monterey location, while the location request below
            // judges its active location.
            if (preference != null && !preference.accepts(summary.getMontereyLocation())) continue;
            if (locationRequest != null && !LocationUtils.containsLocation(locationRequest, summary.getMontereyActiveLocation())) continue;
            result.add(summary);
        }
        return result;
    }

    /**
     * Weighted by the number of segments each mediator holds (or is expected to hold), lightest
     * first.
     */
    @Override
    public List<WeightedObject<NodeId>> getWeightedMediators(Collection<NodeId> targets) {
        List<WeightedObject<NodeId>> result = new ArrayList<WeightedObject<NodeId>>();
        Map<NodeId, Integer> counts = countSegmentsPerMediator(targets);
        for (NodeId mediator : targets) {
            // Never null here, because countSegmentsPerMediator seeds every target with 0. For
            // example, A with 2 segments and B with 0 sorts as [B, A].
            result.add(new WeightedObject<NodeId>(mediator, counts.get(mediator)));
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public NodeId findLeastLoadedMediator(Collection<NodeId> targets) {
        List<WeightedObject<NodeId>> weighted = getWeightedMediators(targets);
        // Null when there are no targets.
        return weighted.isEmpty() ? null : weighted.get(0).getObject();
    }
    
    private Map<NodeId, Integer> countSegmentsPerMediator(Collection<NodeId> mediators) {
        // Seeding with 0 keeps mediators that hold no segment. Allocations to mediators outside
        // the list are ignored. For example, allocations {s1→A, s2→A, s3→C} with mediators [A, B]
        // give A=2 and B=0.
        Map<NodeId, Integer> result = new LinkedHashMap<NodeId, Integer>();
        for (NodeId mediator : mediators) {
            result.put(mediator, 0);
        }
        for (NodeId mediator : expectedTopology.getSegmentAllocations().values()) {
            Integer count = result.get(mediator);
            if (count != null) result.put(mediator, count+1);
        }
        return result;
    }
    
    // ------------------------------------------------------------------------------------------
    // Targets

    @Override
    public NodeId findAppropriateMrTarget(NodeId node, Collection<NodeId> existingMrTargets, Collection<NodeId> lppHubNodes) {
        // Existing targets win when non-empty; a null or empty collection falls back to every
        // router. Hub LPPs are then removed, so a hub never becomes a router target. The result is
        // null when no candidate is left.
        Collection<NodeId> candidates = (existingMrTargets != null && !existingMrTargets.isEmpty()) ? existingMrTargets : getMrs();
        return findNearestLeastUsed(node, without(candidates, lppHubNodes));
    }

    @Override
    public NodeId findAppropriateTpTarget(NodeId node, Collection<NodeId> existingTpTargets, Collection<NodeId> lppHubNodes) {
        Collection<NodeId> candidates = (existingTpTargets != null && !existingTpTargets.isEmpty()) ? existingTpTargets : getTps();
        return findNearestLeastUsed(node, without(candidates, lppHubNodes));
    }

    @Override
    public NodeId findAppropriateLppHubTarget(NodeId node) {
        // Every believed-up LPP is a possible hub.
        return findNearestLeastUsed(node, getFilteredNodes(Dmn1NodeType.LPP, null, null, null, null));
    }
    
    /**
     * The routers for LPPs: MRs, or in a pub-sub network the JMS brokers.
     */
    private Collection<NodeId> getMrs() {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        // Brokers come from the observed topology unfiltered, so the believed-up check does not
        // apply to them.
        if (transport == NodeTransport.PUB_SUB) {
            result.addAll(observedTopology.getAllOfType(Dmn1NodeType.JMS_BROKER));
        } else {
            result.addAll(getFilteredNodes(Dmn1NodeType.MR, null, null, null, null));
        }
        return result;
    }
    
    private Collection<NodeId> getTps() {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        if (transport == NodeTransport.PUB_SUB) {
            result.addAll(observedTopology.getAllOfType(Dmn1NodeType.JMS_BROKER));
        } else {
            result.addAll(getFilteredNodes(Dmn1NodeType.TP, null, null, null, null));
        }
        return result;
    }
    
    private static Collection<NodeId> without(Collection<NodeId> nodes, Collection<NodeId> excluded) {
        // Works on a copy, so the caller's collection is never changed; removeAll drops every
        // occurrence of each excluded node.
        Collection<NodeId> result = new ArrayList<NodeId>(nodes);
        if (excluded != null) result.removeAll(excluded);
        return result;
    }

    /**
     * The nearest candidate to the node, the one with fewest inputs among equally near ones; null
     * if there are no candidates.
     */
    private NodeId findNearestLeastUsed(NodeId node, Collection<NodeId> candidates) {
        // An empty map means only inputs already in the expected topology count.
        return findNearestLeastUsed(node, candidates, Collections.<NodeId, Integer>emptyMap());
    }
    
    private NodeId findNearestLeastUsed(NodeId node, Collection<NodeId> candidates, Map<NodeId, Integer> extraInputs) {
        MontereyActiveLocation location = getLocation(node);
        NodeId best = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestInputs = Integer.MAX_VALUE;
        for (NodeId candidate : candidates) {
            MontereyActiveLocation candidateLocation = getLocation(candidate);
            // An unknown location on either side gives MAX_VALUE - 1. That still beats the
            // starting MAX_VALUE, so such a candidate can be chosen, but it loses to any candidate
            // with a smaller computed distance.
            int distance = (location != null && candidateLocation != null) ? LocationUtils.distanceToLocation(location, candidateLocation) : Integer.MAX_VALUE - 1;
            Integer extra = extraInputs.get(candidate);
            // The load is the current inputs plus those already planned in this call.
            int inputs = expectedTopology.getInputsTo(candidate).size() + (extra != null ? extra : 0);
            // Strict comparisons keep the earlier candidate on a full tie. For example, A
            // (distance 1, 3 inputs) then B (distance 1, 2 inputs) picks B, and a later C at
            // distance 0 wins whatever its inputs. The result is null only when there are no
            // candidates.
            if (distance < bestDistance || (distance == bestDistance && inputs < bestInputs)) {
                best = candidate;
                bestDistance = distance;
                bestInputs = inputs;
            }
        }
        return best;
    }
    
    private MontereyActiveLocation getLocation(NodeId node) {
        // Prefers the expected summary and asks the observed topology only when it contains the
        // node.
        NodeSummary summary = expectedTopology.getNodeSummaries().get(node);
        if (summary == null && observedTopology.contains(node)) {
            summary = observedTopology.getNodeSummary(node);
        }
        return (summary != null) ? summary.getMontereyActiveLocation() : null;
    }
    
    // ------------------------------------------------------------------------------------------
    // Node assignment

    /**
     * Picks spares for each kind and location, then targets: new and existing MRs for LPPs and
     * backups, new and existing TPs for mediators.
     * 
     * @throws RolloutException if a location has too few spares, or if nodes need a router and
     *         there is none
     */
    @Override
    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutDeclarativeConfiguration config) {
        // One set across all roles. TPs are picked first, then MRs, mediators, LPPs and backups,
        // so when roles share a location the earlier ones take the first spares.
        Set<NodeId> chosen = new LinkedHashSet<NodeId>();
        List<NodeId> tps = pickSpares(config.newTps, chosen);
        List<NodeId> mrs = pickSpares(config.newMrs, chosen);
        List<NodeId> ms = pickSpares(config.newMs, chosen);
        List<NodeId> lpps = pickSpares(config.newLpps, chosen);
        List<NodeId> backups = pickSpares(config.newLppBackups, chosen);
        // The argument order of toProcedural differs from the picking order above.
        return toProcedural(lpps, mrs, ms, tps, backups);
    }

    /**
     * With explicit nodes, they are used in the order given: LPPs first, then MRs, mediators, TPs
     * and LPP backups. Otherwise spares are picked from the requested location.
     */
    @Override
    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutConfiguration config) {
        // Location mode turns the counts into a declarative request at that one location. Counts
        // of zero or less are left out.
        if (config.accountAndLocationId != null) {
            NodesRolloutDeclarativeConfiguration.Builder builder = new NodesRolloutDeclarativeConfiguration.Builder();
            CloudProviderAccountAndLocationId location = config.accountAndLocationId;
            if (config.lpps > 0) builder.lpps(location, config.lpps);
            if (config.mrs > 0) builder.mrs(location, config.mrs);
            if (config.ms > 0) builder.ms(location, config.ms);
            if (config.tps > 0) builder.tps(location, config.tps);
            if (config.lppBackups > 0) builder.lppBackups(location, config.lppBackups);
            return assignNodes(builder.build());
        }
        
        // All roles consume one iterator in turn. If nodesToUse runs short, later roles simply get
        // fewer nodes: with [a, b, c], lpps=2 and mrs=2, the LPPs are [a, b], the MRs [c], and
        // every later role is empty.
        Iterator<NodeId> nodes = config.nodesToUse.iterator();
        List<NodeId> lpps = take(nodes, config.lpps);
        List<NodeId> mrs = take(nodes, config.mrs);
        List<NodeId> ms = take(nodes, config.ms);
        List<NodeId> tps = take(nodes, config.tps);
        List<NodeId> backups = take(nodes, config.lppBackups);
        // Every explicit node must be a spare believed up, and this is checked before any router
        // is planned, so a bad node yields no partial plan.
        Collection<NodeId> spares = expectedTopology.getAllSpares();
        for (NodeId node : CollectionsUnion.of(lpps, mrs, ms, tps, backups)) {
            if (!spares.contains(node) || !expectedTopology.isBelievedUp(node)) {
                throw new RolloutException(new IllegalArgumentException("Node "+node+" is not an available spare"));
            }
        }
        return toProcedural(lpps, mrs, ms, tps, backups);
    }
    
    private static List<NodeId> take(Iterator<NodeId> nodes, int count) {
        List<NodeId> result = new ArrayList<NodeId>(count);
        for (int i = 0; i < count && nodes.hasNext(); i++) {
            result.add(nodes.next());
        }
        return result;
    }
    
    /**
     * Concatenates in argument order and keeps duplicates.
     */
    private static class CollectionsUnion {
        @SafeVarargs
        static <T> List<T> of(Collection<T>... cols) {
            List<T> result = new ArrayList<T>();
            for (Collection<T> col : cols) result.addAll(col);
            return result;
        }
    }
    
    private NodesRolloutProceduralConfiguration toProcedural(List<NodeId> lpps, List<NodeId> mrs, List<NodeId> ms, List<NodeId> tps, List<NodeId> backups) {
        NodesRolloutProceduralConfiguration.Builder builder = new NodesRolloutProceduralConfiguration.Builder();
        builder.addLpps(lpps);
        builder.addMrs(mrs);
        builder.addMs(ms);
        builder.addTps(tps);
        builder.addLppBackups(backups);
        
        // The candidates are existing routers plus the ones being rolled out now, so new LPPs and
        // mediators can target new routers. The set drops a node listed twice.
        Collection<NodeId> allMrs = new LinkedHashSet<NodeId>(getMrs());
        allMrs.addAll(mrs);
        Collection<NodeId> allTps = new LinkedHashSet<NodeId>(getTps());
        allTps.addAll(tps);
        
        // One map shared by both loops counts the links planned in this call. For example, with
        // two equally near MRs holding 1 input each, the first LPP gets the first MR, whose load
        // becomes 2, so the second LPP gets the other.
        Map<NodeId, Integer> newInputs = new HashMap<NodeId, Integer>();
        // Primary LPPs are placed before backups, so they see the lighter routers.
        for (NodeId lpp : CollectionsUnion.of(lpps, backups)) {
            NodeId mr = findNearestLeastUsed(lpp, allMrs, newInputs);
            // Null means no router of this kind exists or is planned. The exception leaves the
            // builder unbuilt.
            if (mr == null) {
                throw new RolloutException(new IllegalStateException("No MR for LPP "+lpp+"; roll out an MR first"));
            }
            increment(newInputs, mr);
            builder.setTarget(lpp, mr);
        }
        for (NodeId m : ms) {
            NodeId tp = findNearestLeastUsed(m, allTps, newInputs);
            if (tp == null) {
                throw new RolloutException(new IllegalStateException("No TP for mediator "+m+"; roll out a TP first"));
            }
            increment(newInputs, tp);
            builder.setTarget(m, tp);
        }
        return builder.build();
    }
    
    private static void increment(Map<NodeId, Integer> counts, NodeId node) {
        Integer count = counts.get(node);
        // Treats an absent count as 0.
        counts.put(node, (count != null ? count : 0) + 1);
    }
    
    /**
     * For each location, the first spares there (believed up and not chosen already).
     */
    private List<NodeId> pickSpares(Map<CloudProviderAccountAndLocationId, Integer> counts, Set<NodeId> chosen) {
        List<NodeId> result = new ArrayList<NodeId>();
        // Each location is served separately. Passing chosen as toIgnore skips spares already
        // taken in this call, for earlier locations or roles.
        for (Map.Entry<CloudProviderAccountAndLocationId, Integer> entry : counts.entrySet()) {
            int needed = entry.getValue();
            if (needed <= 0) continue;
            List<NodeId> available = new ArrayList<NodeId>();
            // Queried again for each entry, so spares added to chosen by the previous entry are
            // excluded.
            for (NodeSummary summary : getFilteredNodeSummaries(Dmn1NodeType.SPARE, null, null, null, chosen)) {
                if (matchesLocation(entry.getKey(), summary)) available.add(summary.getNodeId());
            }
            // A location either gets all it needs or the whole call fails.
            if (available.size() < needed) {
                throw new RolloutException(new IllegalStateException("Insufficient spare nodes at "+describe(entry.getKey())+": needed "+needed+", available "+available.size()));
            }
            // Takes the first needed spares in the order the expected topology lists them.
            List<NodeId> picked = available.subList(0, needed);
            result.addAll(picked);
            chosen.addAll(picked);
        }
        return result;
    }
    
    /**
     * The nodes of the type (believed up) at the location.
     */
    Collection<NodeSummary> getNodesAt(Dmn1NodeType type, CloudProviderAccountAndLocationId location) {
        Collection<NodeSummary> result = new ArrayList<NodeSummary>();
        for (NodeSummary summary : getFilteredNodeSummaries(type, null, null, null, null)) {
            if (matchesLocation(location, summary)) result.add(summary);
        }
        return result;
    }
    
    /**
     * A null account or location id in the request matches any.
     */
    private static boolean matchesLocation(CloudProviderAccountAndLocationId request, NodeSummary summary) {
        // A null request matches every node.
        if (request == null) return true;
        CloudProviderAccountAndLocationId actual = summary.getMontereyLocationAndAccountId();
        // Location and account are compared independently, and a null field is a wildcard. For
        // example, a request (location X, no account) matches a node at X under any account.
        if (request.getLocationId() != null && !request.getLocationId().equals(actual.getLocationId())) return false;
        if (request.getAccountId() != null && !request.getAccountId().equals(actual.getAccountId())) return false;
        return true;
    }
    
    private static String describe(CloudProviderAccountAndLocationId location) {
        // Builds only the text for the shortage error.
        if (location == null) return "any location";
        return (location.getLocationId() != null ? location.getLocationId() : "any location") + (location.getAccountId() != null ? " (account "+location.getAccountId()+")" : "");
    }
    
    // ------------------------------------------------------------------------------------------
    // Bots

    /**
     * The given spares become bots, each of the nearest hub LPP.
     * 
     * @param workrateReportingPeriod reporting period for the bots (ms); 0 or less keeps the default
     */
    @Override
    public BotsRolloutProceduralConfiguration assignBots(Collection<NodeId> nodes, long workrateReportingPeriod) {
        // Every node must be in the spare set, and the whole call is rejected before any hub is
        // assigned.
        Collection<NodeId> spares = expectedTopology.getAllSpares();
        for (NodeId node : nodes) {
            if (!spares.contains(node)) {
                throw new RolloutException(new IllegalArgumentException("Node "+node+" is not an available spare"));
            }
        }
        BotsRolloutProceduralConfiguration.Builder builder = newBotsBuilder(nodes);
        // A period of zero or less leaves the builder's period unset.
        if (workrateReportingPeriod > 0) builder.setWorkrateReportingPeriod(workrateReportingPeriod);
        return builder.build();
    }

    @Override
    public BotsRolloutProceduralConfiguration assignBots(int numBots, CloudProviderAccountAndLocationId rolloutTarget) {
        // A single-location request; a null target matches spares anywhere through
        // matchesLocation.
        Map<CloudProviderAccountAndLocationId, Integer> counts = Collections.singletonMap(rolloutTarget, numBots);
        // A fresh set, because nothing else is picked in this call.
        List<NodeId> bots = pickSpares(counts, new LinkedHashSet<NodeId>());
        return newBotsBuilder(bots).build();
    }
    
    private BotsRolloutProceduralConfiguration.Builder newBotsBuilder(Collection<NodeId> bots) {
        BotsRolloutProceduralConfiguration.Builder builder = new BotsRolloutProceduralConfiguration.Builder();
        builder.addBot(bots);
        Collection<NodeId> hubs = getFilteredNodes(Dmn1NodeType.LPP, null, null, null, null);
        // Spreads the bots across equally near hubs, as for LPPs and MRs.
        Map<NodeId, Integer> newInputs = new HashMap<NodeId, Integer>();
        for (NodeId bot : bots) {
            NodeId hub = findNearestLeastUsed(bot, hubs, newInputs);
            if (hub == null) {
                throw new RolloutException(new IllegalStateException("No hub LPP for bot "+bot+"; roll out an LPP first"));
            }
            increment(newInputs, hub);
            builder.setTarget(bot, hub);
        }
        return builder;
    }
    
    // ------------------------------------------------------------------------------------------
    // Segments

    /**
     * Each segment goes to the least loaded mediator among the candidates (the given mediators,
     * or else all mediators) that its location constraint accepts, counting the segments assigned
     * in this call. Segments whose constraint no candidate satisfies are left out of the result.
     * 
     * @param appendToExisting whether the segments the mediators already hold count towards their load
     */
    @Override
    public Map<SegmentSummary, NodeId> assignSegments(Collection<? extends SegmentSummary> segments, Collection<NodeId> nodeSelectorsResult, boolean appendToExisting) {
        // A non-null selector result limits the candidates to those mediators, so an empty result
        // leaves none and every segment is only warned about. Null means every believed-up
        // mediator.
        Collection<NodeId> mediators = (nodeSelectorsResult != null) ? 
                getFilteredNodes(Dmn1NodeType.M, null, null, nodeSelectorsResult, null) : 
                getFilteredNodes(Dmn1NodeType.M, null, null, null, null);
        // Without appendToExisting every candidate starts at zero; the loop below seeds the ones
        // missing from the map.
        Map<NodeId, Integer> load = appendToExisting ? countSegmentsPerMediator(mediators) : new LinkedHashMap<NodeId, Integer>();
        for (NodeId mediator : mediators) {
            if (!load.containsKey(mediator)) load.put(mediator, 0);
        }
        Map<NodeId, NodeSummary> summaries = expectedTopology.getNodeSummaries();
        
        Map<SegmentSummary, NodeId> result = new LinkedHashMap<SegmentSummary, NodeId>();
        for (SegmentSummary segment : segments) {
            LocationConstraint constraint = segment.getLocationConstraint();
            NodeId best = null;
            int bestLoad = Integer.MAX_VALUE;
            for (NodeId mediator : mediators) {
                NodeSummary summary = summaries.get(mediator);
                // A mediator without a summary is never rejected by the constraint.
                if (constraint != null && summary != null && !constraint.accepts(summary.getMontereyLocation())) continue;
                int mediatorLoad = load.get(mediator);
                // Strict less-than means the first lowest mediator in candidate order wins ties.
                if (mediatorLoad < bestLoad) {
                    best = mediator;
                    bestLoad = mediatorLoad;
                }
            }
            if (best != null) {
                result.put(segment, best);
                // The load rises at once, so the next segment sees it. For example, loads A=1 and
                // B=0 with three unconstrained segments give B, then A on the tie at 1, then B.
                load.put(best, bestLoad+1);
            } else {
                LOG.warning("No mediator satisfies the location constraint of segment "+segment.getUid()+" ("+constraint+"); candidates="+mediators);
            }
        }
        return result;
    }
    
    // ------------------------------------------------------------------------------------------
    // Offload and revert

    /**
     * True if, without the given nodes, the segments they hold still have a mediator, and the
     * nodes sending through them still have a router of the same kind.
     */
    @Override
    public boolean isNetworkOffloadableFor(Collection<NodeId> exclusions) {
        // The remaining sets are computed once, with every excluded node removed, and shared by
        // all the checks below.
        Collection<NodeId> remainingMs = without(getFilteredNodes(Dmn1NodeType.M, null, null, null, null), exclusions);
        Collection<NodeId> remainingMrs = without(getMrs(), exclusions);
        Collection<NodeId> remainingTps = without(getTps(), exclusions);
        Collection<NodeId> remainingLpps = without(getFilteredNodes(Dmn1NodeType.LPP, null, null, null, null), exclusions);
        for (NodeId node : exclusions) {
            // Excluded nodes the expected topology doesn't know are ignored.
            if (!expectedTopology.contains(node)) continue;
            Dmn1NodeType type = expectedTopology.getType(node);
            // Inputs that are themselves excluded don't count, so excluding an MR together with
            // all its senders is allowed.
            Collection<NodeId> inputs = without(expectedTopology.getInputsTo(node), exclusions);
            // A mediator blocks only when it holds segments and no other mediator remains.
            // Location constraints of those segments are not consulted.
            if (type == Dmn1NodeType.M && !expectedTopology.getSegmentsAtNode(node).isEmpty() && remainingMs.isEmpty()) {
                return false;
            } else if (type == Dmn1NodeType.MR && !inputs.isEmpty() && remainingMrs.isEmpty()) {
                return false;
            } else if (type == Dmn1NodeType.TP && !inputs.isEmpty() && remainingTps.isEmpty()) {
                return false;
            } else if (type == Dmn1NodeType.LPP && !inputs.isEmpty() && remainingLpps.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A node can be reverted when it can be offloaded: nothing in the network depends on it
     * afterwards.
     */
    @Override
    public boolean isNetworkRevertableFor(Collection<NodeId> exclusions) {
        return isNetworkOffloadableFor(exclusions);
    }
}
