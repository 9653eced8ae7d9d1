/*
 * Bundles an application descriptor with deployment settings: resilience, initial segments, a bot
 * setup service name, hub and external LPPS choices, node transport and management bundles.
 * Instances come from the Builder, which starts from defaults of no resilience, no segments, NONE
 * external LPPS, no management bundles and UNI_DIR transport, or from the two public constructors.
 * Collections are stored and returned as the same references the caller supplied, with no copying.
 * getName reads through to the application descriptor, and toString and toPrettyString print each
 * setting, the latter reusing the application descriptor's pretty form.
 */
package com.soltator.monterey.network.deployment;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Specifies how the deployment of the application is to occur.
 */
public final class MontereyDeploymentDescriptor implements MontereyDeploymentDescriptorMarker, Serializable {

    private static final long serialVersionUID = 2652431420955964431L;

    /**
     * Mutable staging area; the application descriptor has no default and stays null unless set,
     * which later makes getName, equals and hashCode throw NullPointerException.
     */
    public static class Builder {
        private MontereyApplicationDescriptor appDescriptor;
        /**
         * A NONE mode with zero replicas is the only replica count ResilienceConfig accepts for
         * NONE, so this default passes its checks.
         */
        private ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.NONE, 0);
        private Collection<? extends SegmentSummary> segments = Collections.emptySet();
        private String botSetupService;
        private boolean useHubLpps;
        private ExternalLppsMode externalLpps = ExternalLppsMode.NONE;
        private Collection<String> managementBundles = Collections.<String>emptyList();
        private NodeTransport nodeTransport = NodeTransport.UNI_DIR;

        public Builder() {
        }
        /**
         * Takes over the source's references, including its segment and management bundle
         * collections, so both descriptors share those collection objects.
         */
        public Builder(MontereyDeploymentDescriptor copy) {
            appDescriptor = copy.appDescriptor;
            resilience = copy.resilience;
            segments = copy.segments;
            botSetupService = copy.botSetupService;
            useHubLpps = copy.useHubLpps;
            managementBundles = copy.managementBundles;
            nodeTransport = copy.nodeTransport;
            externalLpps = copy.externalLpps;
        }
        public Builder appDescriptor(MontereyApplicationDescriptor newVal) {
            appDescriptor = newVal;
            return this;
        }
        public Builder resilience(ResilienceConfig newVal) {
            resilience = newVal;
            return this;
        }
        public Builder segments(Collection<? extends SegmentSummary> newVal) {
            segments = newVal;
            return this;
        }
        public Builder botSetupService(String newVal) {
            botSetupService = newVal;
            return this;
        }
        public Builder managementBundles(Collection<String> newVal) {
            managementBundles = newVal;
            return this;
        }
        public Builder useHubLpps(boolean newVal) {
            useHubLpps = newVal;
            return this;
        }
        public Builder externalLpps(ExternalLppsMode externalLpps) {
            this.externalLpps = externalLpps;
            return this;
        }
        public Builder nodeTransport(NodeTransport newVal) {
            nodeTransport = newVal;
            return this;
        }
        /**
         * Each call yields a new descriptor holding the builder's current values; nothing is
         * checked.
         */
        public MontereyDeploymentDescriptor build() {
            return new MontereyDeploymentDescriptor(this);
        }
    }

    private final MontereyApplicationDescriptor appDescriptor;
    private final ResilienceConfig resilience;
    private final NodeTransport nodeTransport;
    private final Collection<? extends SegmentSummary> segments;
    private final String botSetupService;
    private final boolean useHubLpps;
    private final ExternalLppsMode externalLpps;
    private final Collection<String> managementBundles;
    
    private MontereyDeploymentDescriptor(Builder builder) {
        appDescriptor = builder.appDescriptor;
        resilience = builder.resilience;
        nodeTransport = builder.nodeTransport;
        segments = builder.segments;
        botSetupService = builder.botSetupService;
        useHubLpps = builder.useHubLpps;
        externalLpps = builder.externalLpps;
        managementBundles = builder.managementBundles;
    }

    /**
     * Defaults transport to UNI_DIR and management bundles to an empty set, matching the Builder
     * defaults.
     */
    public MontereyDeploymentDescriptor(MontereyApplicationDescriptor appDescriptor, ResilienceConfig resilience, 
            Collection<? extends SegmentSummary> segments, String botSetupService, boolean useHubLpps, ExternalLppsMode externalLpps) {
        this(appDescriptor, resilience, segments, botSetupService, useHubLpps, externalLpps, NodeTransport.UNI_DIR, Collections.<String>emptySet());
    }
    
    /**
     * Stores every argument as given; null values are accepted here and only fail later when used,
     * e.g. a null transport in equals.
     */
    public MontereyDeploymentDescriptor(MontereyApplicationDescriptor appDescriptor, ResilienceConfig resilience, 
            Collection<? extends SegmentSummary> segments, String botSetupService, boolean useHubLpps, ExternalLppsMode externalLpps, NodeTransport nodeTransport, Collection<String> managementBundles) {
        this.appDescriptor = appDescriptor;
        this.resilience = resilience;
        this.segments = segments;
        this.botSetupService = botSetupService;
        this.useHubLpps = useHubLpps;
        this.externalLpps = externalLpps;
        this.nodeTransport = nodeTransport;
        this.managementBundles = managementBundles;
    }

    public Collection<? extends SegmentSummary> getInitialSegments() {
        return segments;
    }
    
    public ResilienceConfig getResilience() {
        return resilience;
    }
    
    public MontereyApplicationDescriptor getApplicationDescriptor() {
        return appDescriptor;
    }

    public String getName() {
        return appDescriptor.getApplicationName();
    }
    
    public NodeTransport getNodeTransport() {
        return nodeTransport;
    }
    
    public String getBotSetupService() {
        return botSetupService;
    }
    
    public boolean getUseHubLpps() {
        return useHubLpps;
    }

    public ExternalLppsMode getExternalLppsMode() {
        return externalLpps;
    }
    
    public Collection<String> getManagementBundles() {
        return managementBundles;
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
                .append("MontereyDeploymentDescriptor(")
                .append("app=").append(appDescriptor).append("; ")
                .append("managementBundles=").append(managementBundles).append("; ")
                .append("segment=").append(segments).append("; ")
                .append("transport=").append(nodeTransport).append("; ")
                .append("resilience=(").append(resilience).append(")").append("; ")
                .append("external-lpps=").append(externalLpps).append("; ")
                .append("useHubLpps=").append(useHubLpps)
                .append(")")
                .toString();
    }

    /**
     * Puts the application's pretty form first, then one tab-indented line per deployment setting.
     */
    public String toPrettyString() {
        return new StringBuilder()
                .append(appDescriptor.toPrettyString()).append("\n")
                .append("Management:\n")
                .append("\tbundles=").append(managementBundles).append("\n")
                .append("\tsegment=").append(segments).append("\n")
                .append("\ttransport=").append(nodeTransport).append("\n")
                .append("\tresilience=").append(resilience).append("\n")
                .append("\texternal-lpps=").append(externalLpps).append("\n")
                .append("\tuseHubLpps=").append(useHubLpps)
                .toString();
    }
    
    /**
     * Compares the application descriptor, resilience mode and replica count, segments, bot setup
     * service, hub LPPS flag and transport; other fields do not take part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyDeploymentDescriptor)) {
            return false;
        }
        MontereyDeploymentDescriptor m = (MontereyDeploymentDescriptor) obj;
        if (!appDescriptor.equals(m.appDescriptor)) { return false; }
        // ResilienceConfig does not override equals, so its mode and replica count are compared
        // field by field instead of by identity.
        if (resilience.mode != m.resilience.mode) { return false; }
        if (resilience.numReplicas != m.resilience.numReplicas) { return false; }
        if (!CollectionsUtils.collectionEquals(segments, m.segments)) { return false; }
        // Treats two null bot setup services as equal; a null here against a non-null there is
        // unequal.
        if ((botSetupService != null ? !botSetupService.equals(m.botSetupService) : m.botSetupService != null)) { return false; }
        if (useHubLpps != m.useHubLpps) { return false; }
        if (!nodeTransport.equals(m.nodeTransport)) { return false; }
        return true;
    }
    
    /**
     * Combines the application descriptor's hash, itself based on gateway and segment service,
     * with the segments' hash; both are compared by equals.
     */
    @Override
    public int hashCode() {
        return appDescriptor.hashCode() ^ segments.hashCode();
    }
}
