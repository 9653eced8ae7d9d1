/*
 * Declares the manager contract, on top of CdmPolicyManager, in which a policy is created from a
 * PolicyConfiguration and is then addressed by the PolicyId that create returns for update,
 * suspend, resume and dispose. PolicyId is a value type over a non-null string. The nested
 * configuration classes are plain public-field holders, several of which carry a
 * BasicWatermarkPolicyConfiguration. AbstractPolicySummary gives summaries value equality.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.StringUtils;
import com.soltator.util.javalang.StringConstructible;

import java.util.List;

/**
 * Creates, configures, suspends, resumes and disposes policies, identified by {@link PolicyId}.
 */
public interface DmnPolicyManager extends CdmPolicyManager {

    /**
     * Two ids are equal exactly when their strings are equal, so a PolicyId rebuilt from
     * getConstructionString through the String constructor matches the original in maps and sets.
     */
    final static class PolicyId implements StringConstructible {
        private final String id;
        
        public static PolicyId newInstance() {
            // Draws a fresh id string from StringUtils.makeRandomId(8) instead of taking one from
            // the caller.
            return new PolicyId(StringUtils.makeRandomId(8));
        }
        
        public PolicyId(String id) {
            // Rejecting null here lets equals and hashCode call the id's methods without their own
            // null checks.
            if (id == null) throw new NullPointerException("ID must not be null");
            this.id = id;
        }
        
        @Override
        public String getConstructionString() {
            return id;
        }
        
        @Override
        public String toString() {
            return id;
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof PolicyId) && ((PolicyId)o).id.equals(id);
        }
        
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
    
    /**
     * Declares no members, so everything a configuration carries lives in the implementing classes
     * below.
     */
    public interface PolicyConfiguration {
        
    }

    public List<PolicySummary> getExtantPolicies();
    
    public PolicyId create(PolicyConfiguration parameters);

    public void updateConfiguration(PolicyId id, PolicyConfiguration parameters);
    
    public void dispose(PolicyId id);
    
    public void suspend(PolicyId id);
    
    public void resume(PolicyId id);

    public void disposeAll();
    
    public List<UserPolicyDescriptor> getAvailableUserPolicies();
    
    /**
     * Like the classes after it, this is a bare holder with public fields and no constructor, so
     * every reference field starts as null until the caller fills it.
     */
    class NodePoolElasticityPolicyConfiguration implements PolicyConfiguration {
        public String nameSuffix;
        public MontereyActiveLocation location;
        public NodePoolElasticityParameters params;
    }

    class WatermarkElasticityPolicyAllConfiguration implements PolicyConfiguration {
        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
    }

    /** A watermark configuration which applies to a given type, and is constrained to a specific location */
    class WatermarkElasticityPolicySpecificConfiguration implements PolicyConfiguration {
        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public NodeType nodeType;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
    }

    /** A watermark configuration which applies to a given type that is not a follower */
    class WatermarkElasticityPolicyNonFollowerSpecificConfiguration implements PolicyConfiguration {
        public String nameSuffix;
        public String locationAbbr;
        public LocationConstraint locationConstraint;
        public NodeType nodeType;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
    }

    class InterGeographyPolicyConfiguration implements PolicyConfiguration {
        public InterGeographyLatencyPolicy.InterGeographyLatencyParameters params;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
    }
    
    class LowestCostGeographyPolicyConfiguration implements PolicyConfiguration {
        public InterGeographyCostPolicy.InterGeographyCostParameters params;
        public BasicWatermarkPolicyConfiguration basicConfiguration;
    }
    
    public abstract static class AbstractPolicySummary implements PolicySummary {
        
        /**
         * Two summaries are equal only when the id, status, suspended flag and disposed flag all
         * match. A summary taken before a suspend therefore differs from one of the same policy
         * taken after it.
         */
        @Override
        public boolean equals(Object other) {
            return ((other instanceof PolicySummary) 
                    && ((PolicySummary)other).getId().equals(getId())
                    && ((PolicySummary)other).getStatus().equals(getStatus())
                    && ((PolicySummary)other).isSuspended() == isSuspended()
                    && ((PolicySummary)other).isDisposed() == isDisposed());
        }
        
        @Override
        public int hashCode() {
            // Hashes the id alone, which stays consistent with equals because equal summaries
            // always share an id. Summaries of one policy in different states collide but still
            // compare unequal.
            return getId().hashCode();
        }
    }
}
