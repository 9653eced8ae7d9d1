/*
 * Moves segments toward cheaper locations. Each check runs under the shared global policy lock and
 * walks every segment in the network. For each segment checkSegment finds its mediator and
 * location, skips it if excluded or in transition, and groups the mediators its constraint permits
 * by location. It then picks the cheapest location and, when the saving is large enough, asks the
 * actor to move the segment to the least-loaded mediator there. The parameters are a volatile
 * reference that updateConfiguration replaces whole and that each check reads once.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.OptimalNodeUtil;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lowest-cost geography: moves each segment to the cheapest location its location constraint
 * permits and that has a mediator, onto the least-loaded mediator there.
 * <p>
 * The cost of a location is looked up by its id in the parameters (or is their default). A
 * segment moves only if the cheapest location saves at least the parameters' fraction of its
 * current location's cost; among equally cheap locations the current one is kept. Segments in an
 * excluded location, in a migration, or with an adjustment in progress are left alone, and at
 * most the parameters' number of segments are moved per check.
 */
public class InterGeographyCostPolicy implements LegacyPolicy {

    private static final Logger LOG = Loggers.getLogger(InterGeographyCostPolicy.class);
    
    public static final String NAME = "Lowest-Cost Geography";

    /**
     * Public fields, set directly or through fromPreferences; check validates them, and the policy
     * runs check before it uses any set.
     */
    public static class InterGeographyCostParameters {
        /**
         * Private, so instances come only from newDefault or fromPreferences.
         */
        private InterGeographyCostParameters() {
        }
        
        /**
         * The cost of running in each location (e.g. per node-hour), keyed by location id.
         */
        public Map<String, Double> costByLocationId = new TreeMap<String, Double>();
        
        /**
         * The cost of a location not in {@link #costByLocationId}.
         */
        public double defaultCost = 1.0;
        
        /**
         * The fraction (between 0 and 1) of the current location's cost that a move must save.
         */
        public double minSavingFraction = 0.10;
        
        /**
         * The most segments moved in one check.
         */
        public int maxMigrationsPerCheck = 1;
        
        /**
         * Locations neither sources nor destinations of moves.
         */
        public Set<String> excludedLocationIds = new TreeSet<String>();
        
        public static InterGeographyCostParameters newDefault() {
            return new InterGeographyCostParameters();
        }
        
        /**
         * Null prefs gives the defaults. The costs are read from
         * {@link CdmPreferenceConstants#GEOGRAPHY_SIMULATED_COST}, written
         * <code>locationId=cost,locationId=cost</code>; an entry that does not parse is skipped
         * with a warning.
         */
        public static InterGeographyCostParameters fromPreferences(HasInterGeographyCostPreferences prefs) {
            // Example: "a=2.5,b=x,,c" sets a to 2.5 and warns about "b=x" (bad number), the empty
            // entry and "c" (no '='); every other location keeps the default cost.
            InterGeographyCostParameters result = new InterGeographyCostParameters();
            String costs = (prefs != null) ? prefs.getPreference(CdmPreferenceConstants.GEOGRAPHY_SIMULATED_COST) : null;
            if (costs != null && costs.trim().length() > 0) {
                // split drops trailing empty entries, so a trailing comma passes silently while an
                // empty entry in the middle is warned about.
                for (String entry : costs.split(",")) {
                    int eq = entry.indexOf('=');
                    try {
                        // Thrown by hand so that an entry without '=' gets the same warning as a
                        // bad number.
                        if (eq < 0) throw new NumberFormatException("no '='");
                        // Whitespace around the id and the cost is trimmed; a repeated id keeps
                        // the last cost given.
                        result.costByLocationId.put(entry.substring(0, eq).trim(), Double.parseDouble(entry.substring(eq+1).trim()));
                    } catch (NumberFormatException e) {
                        LOG.warning("Illegal location cost '"+entry+"', ignoring: "+e);
                    }
                }
            }
            return result;
        }
        
        public double getCost(String locationId) {
            // The map is a public field and may have been set to null, in which case every
            // location gets the default cost.
            Double result = (costByLocationId != null) ? costByLocationId.get(locationId) : null;
            return (result != null) ? result : defaultCost;
        }
        
        /**
         * True if moving from a location of the current cost to one of the cheaper cost saves
         * enough: for example with the default fraction 0.1, from 10 to 8 moves and from 10 to 9.5
         * does not.
         */
        public boolean isWorthMoving(double currentCost, double cheaperCost) {
            // The comparison is strict, so with a fraction of 0 any cheaper cost is worth a move
            // and an equal cost is not.
            return cheaperCost < currentCost * (1 - minSavingFraction);
        }
        
        /**
         * @throws IllegalArgumentException if a cost is negative, the saving fraction is outside
         * 0 to 1, or no move is allowed per check
         */
        public void check() {
            if (costByLocationId != null) {
                for (Map.Entry<String, Double> entry : costByLocationId.entrySet()) {
                    // A null cost is rejected in the same way as a negative one.
                    if (entry.getValue() == null || entry.getValue() < 0) throw new IllegalArgumentException("Cost of location "+entry.getKey()+" must not be negative, but was "+entry.getValue());
                }
            }
            // Written as !(x >= 0) so that NaN fails along with negative values.
            if (!(defaultCost >= 0)) throw new IllegalArgumentException("Default cost must not be negative, but was "+defaultCost);
            // The fraction must stay below 1, because at 1 a move would need a cost below zero
            // and, with costs non-negative, no move could ever qualify.
            if (!(minSavingFraction >= 0 && minSavingFraction < 1)) throw new IllegalArgumentException("Minimum saving fraction must be from 0 to below 1, but was "+minSavingFraction);
            if (maxMigrationsPerCheck < 1) throw new IllegalArgumentException("At least one migration per check is needed, but was "+maxMigrationsPerCheck);
        }
        
        @Override
        public String toString() {
            return "Lowest-cost policy params: " +
                    "costs="+costByLocationId+"; " +
                    "defaultCost="+defaultCost+"; " +
                    "minSavingFraction="+minSavingFraction+"; " +
                    "maxMigrationsPerCheck="+maxMigrationsPerCheck+"; " +
                    "excluded="+excludedLocationIds;
        }
    }
    
    public static interface HasInterGeographyCostPreferences {
        public String getPreference(String name);
    }
    
    private final String name;
    private final CdmControlClientAspects.NodeListProvider nodeList;
    private final Dmn1NetworkInfo networkInfo;
    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    private final LegacyPolicySourceAndActor<String> policySource;
    private final RecommendationActor actor;
    private final OptimalNodeUtil policyUtil;
    /**
     * Volatile, because updateConfiguration swaps in a new, checked object while a check may be
     * running on another thread.
     */
    private volatile InterGeographyCostParameters parameters;
    
    public InterGeographyCostPolicy(
            String name,
            CdmControlClientAspects.NodeListProvider nodeList,
            Dmn1NetworkInfo networkInfo,
            LegacyDmn1NetworkInfo legacyNetworkInfo,
            LegacyPolicySourceAndActor<String> policySource,
            RecommendationActor actor,
            OptimalNodeUtil policyUtil,
            InterGeographyCostParameters parameters) {
        // Checked before any field is set, so invalid parameters make the constructor throw and no
        // policy is created; null parameters fail here too.
        parameters.check();
        this.name = name;
        this.nodeList = nodeList;
        this.networkInfo = networkInfo;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.policySource = policySource;
        this.actor = actor;
        this.policyUtil = policyUtil;
        this.parameters = parameters;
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
     * The lifecycle calls hold no state in this policy; a check runs whenever checkAndApplyOn is
     * called.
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

    @Override
    public void updateConfiguration() {
    }

    /**
     * Takes the parameters of a lowest-cost configuration.
     */
    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        if (!(config instanceof DmnPolicyManager.LowestCostGeographyPolicyConfiguration) || ((DmnPolicyManager.LowestCostGeographyPolicyConfiguration) config).params == null) {
            throw new IllegalArgumentException("Policy "+name+" needs lowest-cost parameters, but got "+config);
        }
        InterGeographyCostParameters newParameters = ((DmnPolicyManager.LowestCostGeographyPolicyConfiguration) config).params;
        // Validated before the swap, so invalid parameters throw and the previous ones stay in
        // force.
        newParameters.check();
        parameters = newParameters;
    }

    /**
     * Every segment is considered, whatever the dirty nodes.
     */
    @Override
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
        // Uses the same runWithMutex and global scope as the elasticity policies, so segment moves
        // here are made under their lock.
        AbstractCommonElasticityPolicy.runWithMutex(getDataProvider().getAbbr(), "all segments", getDataProvider(), new Runnable() {
            @Override public void run() {
                runWithLock();
            }});
    }
    
    private void runWithLock() {
        // Read once, so a whole check uses one set of parameters even if updateConfiguration
        // replaces them meanwhile.
        InterGeographyCostParameters params = parameters;
        int migrations = 0;
        try {
            for (String segment : networkInfo.getAllSegments()) {
                // Only segments that were actually moved use up the allowance; segments left in
                // place do not count.
                if (migrations >= params.maxMigrationsPerCheck) break;
                if (checkSegment(segment, params)) migrations++;
            }
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error in lowest-cost policy (ignoring): "+e, e);
        }
    }
    
    /**
     * @return true if the segment was moved
     */
    private boolean checkSegment(String segment, InterGeographyCostParameters params) {
        NodeId current = legacyNetworkInfo.getNodeForTopic(segment);
        NodeRecord currentRecord = (current != null) ? nodeList.lookup(current) : null;
        // A segment with no known node, or whose node has no active location, is left where it is.
        if (currentRecord == null || currentRecord.getMontereyActiveLocation() == null) return false;
        MontereyLocation currentLocation = currentRecord.getMontereyLocation();
        if (params.excludedLocationIds.contains(currentLocation.getId())) return false;
        
        // Both the data provider's view of transitions and the network's migration state are
        // consulted.
        if (!getDataProvider().isItemMoveable(segment) || legacyNetworkInfo.hasActiveMigration(segment)) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping "+segment+", it is in transition");
            return false;
        }
        Map<String, Double> workrates = getDataProvider().makeWorkrateByItemMap(current);
        Double workrate = (workrates != null) ? workrates.get(segment) : null;
        // A negative workrate marks an adjustment in progress; a segment with no figure (null) is
        // still considered.
        if (workrate != null && workrate < 0) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping "+segment+", it has an adjustment in progress");
            return false;
        }
        
        SegmentSummary summary = networkInfo.getSegmentSummary(segment);
        // With no summary the constraint is null, and it is passed to the node filter as null.
        LocationConstraint constraint = (summary != null) ? summary.getLocationConstraint() : null;
        Collection<NodeSummary> permitted = policyUtil.getFilteredNodeSummaries(Dmn1NodeType.M, constraint, null, null, null);
        
        // the permitted mediators by location, and the cheapest location
        Map<String, List<NodeId>> mediatorsByLocation = new LinkedHashMap<String, List<NodeId>>();
        for (NodeSummary mediator : permitted) {
            // Mediators with no active location cannot be given a cost and are not candidates.
            if (mediator.getMontereyActiveLocation() == null) continue;
            String locationId = mediator.getMontereyLocation().getId();
            if (params.excludedLocationIds.contains(locationId)) continue;
            List<NodeId> list = mediatorsByLocation.get(locationId);
            // Creates the location's list the first time it is seen; the LinkedHashMap keeps
            // locations in the order their first mediators came back.
            if (list == null) mediatorsByLocation.put(locationId, list = new ArrayList<NodeId>());
            list.add(mediator.getNodeId());
        }
        double currentCost = params.getCost(currentLocation.getId());
        String cheapest = null;
        // Starting from the current cost means only a strictly cheaper location is chosen; when
        // several cheapest costs are equal, the first location seen wins.
        double cheapestCost = currentCost;
        // Example: current location costs 10, and the permitted locations cost 12, 8 and 8. The
        // first at 8 becomes cheapest, and with a fraction of 0.1 the move goes ahead because 8 <
        // 9.
        for (String locationId : mediatorsByLocation.keySet()) {
            double cost = params.getCost(locationId);
            if (cost < cheapestCost) {
                cheapest = locationId;
                cheapestCost = cost;
            }
        }
        if (cheapest == null || cheapest.equals(currentLocation.getId()) || !params.isWorthMoving(currentCost, cheapestCost)) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("POLICY "+name+" leaving "+segment+" in "+currentLocation.getId()+" (cost "+currentCost+")");
            return false;
        }
        
        // The least-loaded of the chosen location's mediators, as picked by OptimalNodeUtil.
        NodeId target = policyUtil.findLeastLoadedMediator(mediatorsByLocation.get(cheapest));
        NodeRecord targetRecord = (target != null) ? nodeList.lookup(target) : null;
        // If there is no mediator, or no record for it, the segment stays and does not count as
        // moved.
        if (targetRecord == null) return false;
        DmnLoggers.POLICY.info("POLICY "+name+" moving "+segment+" from "+currentLocation.getId()+" (cost "+currentCost+") to "+target+" in "+cheapest+" (cost "+cheapestCost+")");
        // The actor is called directly, not through the data provider's moveOver.
        actor.moveSegment(segment, currentRecord, targetRecord);
        return true;
    }
    
    @Override
    public String toString() {
        return "InterGeographyCostPolicy["+name+"; "+parameters+"]";
    }
}
