/*
 * Decides, per segment, whether to move it to the location that sends it the most traffic. Each
 * pass sums recent sent-request rates of LPP nodes by location and segment. It then compares each
 * segment's busiest eligible location with its current location, using the thresholds in
 * InterGeographyLatencyParameters. When the thresholds are met, it asks the RecommendationActor to
 * move the segment to the least loaded permitted M node in that location. checkAndApplyOn runs the
 * whole pass under the data provider's mutex and ignores the dirty-node set, and the parameters
 * object is fixed at construction.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.OptimalNodeUtil;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.WeightedObject;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InterGeographyLatencyPolicy implements LegacyPolicy {

    private static final Logger LOG = Loggers.getLogger(InterGeographyLatencyPolicy.class);
    
    public static final String NAME = "Follow the Sun (Inter-Geography Latency Optimization)";

    /**
     * Tuning thresholds, given in msgs/sec or as fractions of the total. Each public field keeps
     * its initializer value unless fromPreferences overwrites it. The constructor is private, so
     * instances come only from newDefault or fromPreferences.
     */
    public static class InterGeographyLatencyParameters {
        private InterGeographyLatencyParameters() {
        }
        
        /**
         * The fraction (between 0 and 1) of the total workrate that the busiest location's
         * workrate must reach, before any migration is triggered.
         */
        public double triggerPercentTotal = 0.30;

        /**
         * The number of msgs/sec that must be above the percentage (above) before
         * a migration is triggered.
         */
        public double triggerDeltaAbovePercentTotal = 0.0;
        
        /**
         * The absolute number of msgs/sec for the busiest location, before any migration is triggered.
         */
        public double triggerAbsoluteTotal = 2.0;
        
        /**
         * The fraction (between 0 and 1) of the total workrate by which the majority site workrate
         * must exceed the current location's workrate, before any migration is triggered.
         * "Majority" here is defined as the site with the highest workrate on that segment.
         */
        public double triggerPercentMajority = 0.20;

        /**
         * The number of msgs/sec that must be above the percentage (above) before
         * a migration is triggered.
         */
        public double triggerDeltaAbovePercentMajority = 1.0;

        /**
         * The absolute number of msgs/sec by which the majority site must exceed the current
         * location, before any migration is triggered.
         */
        public double triggerAbsoluteMajority = 4.0;

        /**
         * A list of location names not to consider. Neither sources nor destinations for 
         * migrations will involve these locations.
         */
        public Set<String> excludedLocationIds = new TreeSet<String>();
        
        public static InterGeographyLatencyParameters newDefault() {
            return new InterGeographyLatencyParameters();
        }
        /**
         * A null prefs object yields the defaults. Otherwise each key is parsed separately, so an
         * absent or malformed value keeps only that field's default while the other keys still
         * apply.
         */
        public static InterGeographyLatencyParameters fromPreferences(HasInterGeographyParameterPreferences prefs) {
            InterGeographyLatencyParameters result = new InterGeographyLatencyParameters();
            
            if (prefs != null) {
                // An absent key reaches Double.parseDouble as null, which throws; parseDouble then
                // logs a warning and returns the default, so every unset key produces a warning.
                result.triggerPercentTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentTotal"), result.triggerPercentTotal);
                result.triggerDeltaAbovePercentTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentTotal.deltaAbove"), result.triggerDeltaAbovePercentTotal);
                result.triggerAbsoluteTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.absoluteTotal"), result.triggerAbsoluteTotal);
                result.triggerPercentMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentMajority"), result.triggerPercentMajority);
                result.triggerDeltaAbovePercentMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentMajority.deltaAbove"), result.triggerDeltaAbovePercentMajority);
                result.triggerAbsoluteMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.absoluteMajority"), result.triggerAbsoluteMajority);
                // The exclusion set is replaced rather than added to, and it ends up empty when
                // there is no excluded preference. Entries are split on commas without trimming,
                // so "a, b" stores "a" and " b".
                result.excludedLocationIds = new TreeSet<String>();
                for (String s : parseCommaSeparatedList(prefs.getPreference("cdm.policy.intergeo.excluded"))) {
                    result.excludedLocationIds.add(s);
                }
            }
            
            return result;
        }
        /**
         * Any parse failure, including null text, gives the default. NaN also gives the default,
         * while infinities are accepted as parsed.
         */
        private static double parseDouble(String text, double defaultValue) {
            try {
                double d = Double.parseDouble(text);
                return Double.isNaN(d) ? defaultValue : d; 
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Illegal double value '"+text+"', using default "+defaultValue+": "+e, e);
                return defaultValue;
            }
        }
        private static String[] parseCommaSeparatedList(String csv) {
            // Null, empty or all-blank text gives no entries. Otherwise every comma-separated
            // piece is kept as is, including empty pieces between adjacent commas, though
            // String.split drops trailing empty pieces.
            return (csv == null || csv.trim().length() == 0) ? new String[0] : csv.split(",");
        }
        
        /**
         * All five checks must pass, and the margin checks use highest minus current. With
         * defaults, total 20, highest 12 and current 3: 12 > 3, 12 >= 20*0.30+0 = 6, 12 >= 2, 9 >=
         * 20*0.20+1 = 5 and 9 >= 4, so a move is triggered. With current 8 the margin of 4 fails
         * the threshold of 5.
         */
        public boolean isTriggered(double highest, double total, double nextHighest, double current) {
            // A location no busier than the current one never triggers a move.
            if (highest <= current) return false;
            if (highest < (total*triggerPercentTotal) + triggerDeltaAbovePercentTotal) return false;
            if (highest < triggerAbsoluteTotal) return false;
            if (highest - current < (total*triggerPercentMajority) + triggerDeltaAbovePercentMajority) return false;
            if (highest - current < triggerAbsoluteMajority) return false;
            return true;
        }
        @Override
        public String toString() {
            return "Inter-geography policy params: " +
                "percentTotal="+triggerPercentTotal+"; " +
                "deltaAbovePercentTotal="+triggerDeltaAbovePercentTotal+"; " +
                "absoluteTotal="+triggerAbsoluteTotal+"; "+
                "percentMajority="+triggerPercentMajority+"; "+
                "deltaAbovePercentMajority="+triggerDeltaAbovePercentMajority+"; "+
                "absoluteMajority="+triggerAbsoluteMajority;
        }
    }
    
    /**
     * Source of raw preference strings by name; a null result leaves that parameter at its
     * default.
     */
    public static interface HasInterGeographyParameterPreferences {
        public String getPreference(String name);
    }
    
    /**
     * Supplies the rolled-up recent activity per node and resolves NodeIds to NodeRecords,
     * including the node picked for a move.
     */
    private final CdmControlClientAspects.NodeListProvider activitySource;
    /**
     * Provides the mutex for each pass, the moveable check and per-node workrate maps keyed by
     * segment.
     */
    private final LegacyPolicySourceAndActor<String> policySource;
    private final RecommendationActor actor;
    private final String name;
    /**
     * Maps each segment to the node currently serving it and reports segments that are already
     * being migrated.
     */
    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    /**
     * May be null; every segment is then treated as placeable anywhere, and a single warning is
     * logged.
     */
    private final Dmn1NetworkInfo newNetworkInfoOptional;
    private final OptimalNodeUtil policyUtil;
    private final InterGeographyLatencyParameters parameters;
    
    /**
     * Ensures the missing-constraint warning is logged only once per policy instance.
     */
    private boolean loggedConstraintsIgnored = false;
    
    public InterGeographyLatencyPolicy(
            String name, 
            CdmControlClientAspects.NodeListProvider activitySource, 
            Dmn1NetworkInfo newNetworkInfoOptional, 
            LegacyDmn1NetworkInfo legacyNetworkInfo, 
            LegacyPolicySourceAndActor<String> policySource, 
            RecommendationActor actor, 
            OptimalNodeUtil policyUtil, 
            InterGeographyLatencyParameters parameters) {
        this.name = name;
        this.activitySource = activitySource;
        this.policySource = policySource;
        this.actor = actor;
        this.policyUtil = policyUtil;
        this.newNetworkInfoOptional = newNetworkInfoOptional;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.parameters = parameters;
    }
    
    /**
     * The lifecycle hooks do nothing; the policy only acts when checkAndApplyOn is called.
     */
    @Override
    public void start() {
    }
    
    @Override
    public void suspend() {
    }

    @Override
    public void dispose() {
    }

    /**
     * The dirty nodes are ignored. Every call runs a full pass over all segments inside
     * AbstractCommonElasticityPolicy.runWithMutex for the data provider.
     */
    @Override
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
        AbstractCommonElasticityPolicy.runWithMutex(getDataProvider().getAbbr(), "all nodes", getDataProvider(), new Runnable() {
            @Override public void run() {
                runWithLock();
            }});
    }    

    @Override
    public LegacyPolicySourceAndActor<String> getDataProvider() {
        return policySource;
    }
    @Override
    public String getName() {
        return name;
    }
    /**
     * Both configuration updates are no-ops, because the parameters are fixed when the policy is
     * constructed.
     */
    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
    }
    @Override
    public void updateConfiguration() {
    }
    
    /**
     * Works in two phases: first it sums demand per location and segment, then it decides per
     * segment. Any exception other than RuntimeInterruptedException ends the pass with a warning,
     * leaving segments not yet visited until the next call.
     */
    private void runWithLock() {
        try {
            // Keys are locationId + ":" + segment; values are the summed msgs/sec from all LPP
            // nodes in that location.
            Map<String, Double> activityByLocationAndSegment = new HashMap<String, Double>();
            Set<String> segments = new HashSet<String>();
            // Holds only non-excluded locations that have at least one LPP node with a workrate
            // report; later totals sum over just these.
            Set<String> locationIds = new HashSet<String>();
            
            for (Map.Entry<NodeId,? extends NodeActivityModel> activity : activitySource.getNetworkActivityModelSet().getGroupBehaviourRecentRolled().getAllActivity().entrySet()) {
                NodeRecord nr = activitySource.lookup(activity.getKey());
                // Only LPP nodes count as sources of demand; other node types, and nodes without a
                // workrate report, are skipped.
                if (!Dmn1NodeTypes.isLpp(nr)) continue;
                
                WorkrateReport wr = activity.getValue().getNodeWorkrate();
                if (wr == null) continue;
                
                MontereyLocation nodeLocation = nr.getMontereyLocation();
                if (parameters.excludedLocationIds.contains(nodeLocation.getId())) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("Ignoring node "+nr+" as it is in "+nodeLocation.getId());
                    continue;
                }
                locationIds.add(nodeLocation.getId());

                for (WorkrateItem wi : wr) {
                    if (!(wi instanceof SegmentLppWorkrateItem)) continue;
                    SegmentLppWorkrateItem swi = (SegmentLppWorkrateItem) wi;
                    String key = nodeLocation.getId()+":"+swi.getSegment();
                    segments.add(swi.getSegment());
                    Double d = activityByLocationAndSegment.get(key);
                    // Each item's sent-request count is scaled by 1000 over the report period
                    // duration and added to the location's running sum. For example, 50 requests
                    // over a period of 5000 adds 10, and a second node in the same location
                    // reporting 5 raises the entry to 15.
                    double d2 = (d == null ? 0 : d) + ((swi.getSentRequestCount() * 1000d) / wr.getReportPeriodDuration());
                    activityByLocationAndSegment.put(key, d2);
                }
            }
            
            // Segments come only from LPP reports, so a segment that no LPP sent to this period is
            // never evaluated.
            for (String segment : segments) {
                NodeId activeNode = legacyNetworkInfo.getNodeForTopic(segment); 
                NodeRecord activeNodeRecord = activitySource.lookup(activeNode);
                MontereyLocation activeLocation = activeNodeRecord.getMontereyLocation();
                
                // A segment whose active node sits in an excluded location is never moved out,
                // just as excluded locations are never chosen as targets.
                if (parameters.excludedLocationIds.contains(activeLocation.getId())) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finer("Ignoring segment "+segment+" as it is on "+activeNodeRecord+" in "+activeLocation);
                    continue;
                }
                
                if (!getDataProvider().isItemMoveable(segment)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping any migration of "+segment+", it is not moveable");
                    continue;
                }
                if (legacyNetworkInfo.hasActiveMigration(segment)) {
                    LOG.info("POLICY "+name+" skipping any migration of "+segment+", it is involved in an active migration already");
                    continue;
                }
    
                // This workrate map comes from the active node itself, separately from the
                // LPP-side figures gathered above.
                Map<String, Double> wr = getDataProvider().makeWorkrateByItemMap(activeNode);
                Double wri = (wr == null) ? null : wr.get(segment);
                
                // only consider the segment if there is a non-negative workrate measurement for it on its node;
                // a missing or negative value is treated as some other adjustment being in progress
                if (wri==null || (wri < 0)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping any migration of "+segment+", it has active adjustment, someone else is moving it");
                    continue;
                }
                
                StringBuilder breakdown = new StringBuilder();
                double total = 0;
                // Totals demand for the segment across all counted locations; the breakdown string
                // is built only when FINER logging is on.
                for (String locationId : locationIds) {
                    Double d = activityByLocationAndSegment.get(locationId+":"+segment);
                    if (d != null) {
                        if (DmnLoggers.POLICY.isLoggable(Level.FINER)) breakdown.append(" "+locationId+":"+segment+"="+d);
                        total += d;
                    }
                }
                
                if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) 
                    DmnLoggers.POLICY.finest("POLICY "+name+" detected "+total+" msgs/sec in "+segment+", split up as:"+(breakdown.length()==0 ? " none" : breakdown.toString()));
                
                // Demand at the current location is 0 when no LPP in the active node's location
                // sent to the segment.
                Double current = activityByLocationAndSegment.get(activeLocation.getId()+":"+segment);
                if (current == null) current = 0d;
                
                // Candidates are only locations strictly busier than the current one. With a zero
                // total the list stays empty, and the segment is skipped below.
                List<WeightedObject<String>> locationIdsWtd = new ArrayList<WeightedObject<String>>();
                if (total > 0) {
                    for (String locationId : locationIds) {
                        Double d = activityByLocationAndSegment.get(locationId+":"+segment);
                        if (d != null && d > current)
                            locationIdsWtd.add(new WeightedObject<String>(locationId, d));
                    }
                }
                // The list is sorted by WeightedObject's natural order and then reversed; the
                // loops below treat index 0 as the busiest candidate and index 1 as the next.
                Collections.sort(locationIdsWtd);
                Collections.reverse(locationIdsWtd);

                LocationConstraint segmentConstraint; 
                if (newNetworkInfoOptional!=null) {
                    segmentConstraint = (newNetworkInfoOptional.getSegmentSummary(segment).getLocationConstraint());
                } else {
                    if (!loggedConstraintsIgnored) {
                        loggedConstraintsIgnored = true;
                        LOG.warning("Inter-geography latency policy not configured for segment constraints; ignoring "
                                + "location constraints here for segments (only recommended for legacy tests)");
                    }
                    segmentConstraint = LocationConstraintFactory.ANYWHERE;
                }
                // These are the M node summaries permitted by the segment's location constraint;
                // every candidate location is matched against this one collection.
                Collection<NodeSummary> supportedNodesAnywhere = policyUtil.getFilteredNodeSummaries(Dmn1NodeType.M, segmentConstraint, null, null, null); 

                double highest = -1d;
                NodeId optimalInHighest = null;
                // Walks down the candidates until one location has a permitted M node. For
                // example, with A=12 (no eligible node) and B=9, A is dropped, highest becomes 9,
                // and B's least loaded mediator is chosen.
                while (!locationIdsWtd.isEmpty()) {
                    highest = locationIdsWtd.get(0).getWeight();
                    optimalInHighest = findOptimal(supportedNodesAnywhere, LocationUtils.toAccountAndLocationId(locationIdsWtd.get(0).getObject()));
                    if (optimalInHighest!=null) break;
                    locationIdsWtd.remove(0);                    
                }
                // Reached when no location beats the current one or when none of the busier ones
                // has a permitted M node; highest is then -1 or the weight of the last entry
                // tried.
                if (optimalInHighest==null) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" detected "+segment+" is already in optimal permitted location "
                            + "("+highest+" of "+total+" msgs/sec)");
                    continue; 
                }

                double nextHighest = -1d;
                NodeId optimalInNextHighest = null;
                // The same search for the runner-up uses index 1, leaving the chosen busiest entry
                // at index 0.
                while (locationIdsWtd.size() > 1) {
                    nextHighest = locationIdsWtd.get(1).getWeight();
                    optimalInNextHighest = findOptimal(supportedNodesAnywhere, LocationUtils.toAccountAndLocationId(locationIdsWtd.get(1).getObject()));
                    if (optimalInNextHighest!=null) break;
                    locationIdsWtd.remove(1);                    
                }
                if (optimalInNextHighest==null) {
                    // fall back to the current location's workrate
                    nextHighest = current;
                }
                
                if (parameters.isTriggered(highest, total, nextHighest, current)) {
                    DmnLoggers.POLICY.info("POLICY "+name+" detected "+segment+" should be on "+optimalInHighest+" ("+highest+" of "+total+" msgs/sec), migrating");
                    // A failing move affects only this segment, and the loop continues with the
                    // rest.
                    try {
                        // The least loaded mediator in the busiest location can be the active node
                        // itself, in which case nothing is moved.
                        if (activeNode.equals(optimalInHighest)) {
                            DmnLoggers.POLICY.warning("POLICY "+name+" detected "+segment+" should move to "+optimalInHighest+" ("+highest+" of "+total+" msgs/sec) but it is already there with "+current);
                        } else {
                            NodeRecord newMediatorRecord = activitySource.lookup(optimalInHighest);
                            actor.moveSegment(segment, activeNodeRecord, newMediatorRecord);                        
                        }
                    } catch (Exception e) {
                        DmnLoggers.POLICY.log(Level.WARNING, "POLICY "+name+" detected "+segment+" should be on "+optimalInHighest+", but can't move it: "+e, e);
                    }
                } else {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finer("POLICY "+name+" detected "+segment+" need not move to "+optimalInHighest+
                            " ("+highest+" of "+total+" msgs/sec not much better than "+current+" at "+activeNode+")");
                }
            }
        } catch (RuntimeInterruptedException e) {
            // Interruption is rethrown so the calling thread sees it, unlike other failures, which
            // are only logged.
            throw e;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error in IG policy (ignoring): "+e, e);
        }
    }
    
    /**
     * Returns null when no permitted M node lies in the location, which makes callers drop that
     * candidate; otherwise returns the least loaded mediator chosen by OptimalNodeUtil.
     */
    private NodeId findOptimal(Collection<NodeSummary> supportedNodesAnywhere, CloudProviderAccountAndLocationId location) {
        Collection<NodeId> nodesInLocation = LocationUtils.filterNodesByLocation(location, supportedNodesAnywhere);
        if (nodesInLocation.isEmpty()) return null;
        
        return policyUtil.findLeastLoadedMediator(nodesInLocation);
    }
    
}
