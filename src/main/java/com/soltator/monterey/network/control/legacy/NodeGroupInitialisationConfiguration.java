/*
 * Collects the settings for initialising a group of nodes: the node list, how many nodes take each
 * role, hub and backup options, the processor classes and the workrate reporting period. The
 * with-methods set fields and return this, so calls chain. assertValid checks that the node list
 * exists and that the four role counts are set and fit within it. The reporting period also
 * selects a fixed variance value.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.List;

public class NodeGroupInitialisationConfiguration {

	public List<NodeId> nodes = null;
	
	/**
	 * Role counts start at -1 as an unset marker; assertValid rejects a negative numLpp, numMr,
	 * numM or numTp, so withShape must run before it.
	 */
	public int numLpp = -1;
	
	public int numMr = -1;
	
	public int numM = -1;
	
	public int numTp = -1;
	
    /**
     * numLppBackups also starts at -1, but assertValid does not check it; the four-argument
     * withShape sets it to 0.
     */
    public int numLppBackups = -1;
    
    public boolean useHubLpps = false;
    
	public Class<? extends LppClientGateway> lppClazz;
	
	public Class<? extends MediationSegmentService> mClazz;
    
    public long workrateReportingPeriod = 500;

    public static NodeGroupInitialisationConfiguration newInstance(List<NodeId> nodeAddresses) {
        NodeGroupInitialisationConfiguration nc = new NodeGroupInitialisationConfiguration();
    	nc.withNodes(nodeAddresses);
    	return nc;
    }
	
    /**
     * Appends rather than replaces, so repeated calls accumulate and duplicates are kept; a null
     * argument makes ArrayList.addAll throw NullPointerException.
     */
    public NodeGroupInitialisationConfiguration withNodes(List<NodeId> nodeAddresses){
        if (nodes == null){nodes = new ArrayList<NodeId>();}
        nodes.addAll(nodeAddresses);
        return this;
    }

    public NodeGroupInitialisationConfiguration withHubLpps(boolean useHubLpps) {
        this.useHubLpps = useHubLpps;
        return this;
    }
    	
    public NodeGroupInitialisationConfiguration withShape(int numLpp, int numMr, int numM, int numTp) {
    	return withShape(numLpp, numMr, numM, numTp, 0);
    }
    	
    public NodeGroupInitialisationConfiguration withShape(int numLpp, int numMr, int numM, int numTp, int numLppBackups) {
    	this.numLpp = numLpp;
    	this.numMr = numMr;
    	this.numM = numM;
    	this.numTp = numTp;
    	this.numLppBackups = numLppBackups;
        return this;
    }

    public NodeGroupInitialisationConfiguration withLppBackups(int numLppBackups) {
        this.numLppBackups = numLppBackups;
        return this;
    }

	public NodeGroupInitialisationConfiguration withCdmProcessors(Class<? extends LppClientGateway> lppClazz, Class<? extends MediationSegmentService> mClazz) {
		this.lppClazz = lppClazz;
		this.mClazz = mClazz;
        return this;
	}

	public NodeGroupInitialisationConfiguration withReporting(long workrateReportingPeriod) {
	    this.workrateReportingPeriod = workrateReportingPeriod;
        return this;
    }

    public void assertValid() {
        // Backups are not counted against the node list; for example 2+1+1+1 = 5 fails with 4
        // nodes but passes with 5.
        boolean valid = nodes != null && numLpp >= 0 && numMr >= 0 && numM >= 0 && numTp >= 0 && numLpp+numMr+numM+numTp <= nodes.size();

        if (!valid) {
            throw new IllegalArgumentException("The NodeGroupInitConfig has not been fully initialised: rollout="+numLpp+"+"+numMr+"+"+numM+"+"+numTp+
                    "; numNodes="+(nodes == null ? 0 : nodes.size())+"; nodes="+nodes);
        }
    }

    public int getWorkrateReportingPeriodVariance() {
        return getWorkrateReportingPeriodVariance(workrateReportingPeriod);
    }
    
    /**
     * Periods under 500 give 0 and anything from 500 up gives 100, so the default of 500 yields
     * 100 while 499 yields 0.
     */
    public static int getWorkrateReportingPeriodVariance(long workrateReportingPeriod) {
        return workrateReportingPeriod < 500 ? 0 : 100;
    }
}
