package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotConfiguration;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.policy.PolicyUtil;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BotScriptHelpers {

    private static final Logger LOG = Loggers.getLogger(BotScriptHelpers.class);
	
	/**
	 * estimates how much could theoretically be achieved with the exchange, as configured,
	 * in terms of rate, and scaling that by the number of bots
	 * 
	 * @return goal rate
	 */
	public static double computeNotionalMaxBotRate(AbstractDmnControlClientSession session, BotSetConfiguration<?,?> bots) {
		double DEFAULT_CAPACITY_PER_MEDIATOR = 10;
        
		// sum the capacity of the engines
        // FIXME This relies on everything being at the same level
		// FIXME actually we're using capacity configured at mediators ?!
        double totalCapacity = 0;
		int numLocal = 0;
		
        String domainIdForPolicy = PolicyUtil.DOMAIN_IDENTIFIER_FOR_POLICIES(session.getDeploymentDescriptor());
        for (NodeId nodeId : session.getNetworkInfo().getNodesOfType(Dmn1NodeTypes.MEDIATOR)) { 
        	try {
	            NodeRecord an = session.getControlClientTool().lookup(nodeId);
	    		// Thrown so the catch below logs without a stack trace and counts the default
	    		// capacity.
	    		if (an==null) throw new KnownRuntimeException("no such node "+nodeId);
	    		Map<String, String> tp = an.getThroughputForDomain(domainIdForPolicy);
	    		if (tp==null || !tp.containsKey(Dmn1NodeTypes.MEDIATOR)) {
	    			LOG.fine("No capacity set at node "+nodeId+" for application "+domainIdForPolicy);
	    			totalCapacity += DEFAULT_CAPACITY_PER_MEDIATOR;
	    			
	    		} else {
	    			// An unparseable value also lands in the catch and adds the default.
	    			totalCapacity += Double.parseDouble( tp.get(Dmn1NodeTypes.MEDIATOR));
	    		}
        	} catch (Exception e) {
                // A stack trace is logged only for unexpected exceptions.
                LOG.log(Level.WARNING, "Error looking up capacity at "+nodeId+" for applicaiton "+domainIdForPolicy+": "+e.getMessage(), (e instanceof KnownRuntimeException) ? null : e);
                // just use the default
                totalCapacity += DEFAULT_CAPACITY_PER_MEDIATOR;
            }
        }
		// cap at 200 if there are more than 2 local mediators
        if (numLocal>2) totalCapacity = Math.min(totalCapacity, 200);
 		
        // spread evenly across all bots
		int numBots = bots.getBots().size();
 		if (numBots==0) return 0;
 		double rate = totalCapacity / numBots;

 		// and avoid being rounded to zero or trading at insane fractions per second
 		rate = 10*(int)(rate/10);
 		if (rate<10) rate = 10;
        
        // TODO something clever for elastic scaling; these are all fixed capacities

		return rate;
	}

	/**
	 * 
	 * @return a script where all bots trade according to an expected trading pattern,
	 * with a per-segment difference in durations and shapes
	 */
	public static String getTradingDayScript(String peakRate) {
		// peakRate is inserted into the script text verbatim.
		return "bot \"*\" {"+"\n"+
"  peak="+peakRate+"; variance=TradingDay;"+"\n"+
"  segment \"*\" { weight=RANDOM[SEGMENTS](0,1); variance=sin(period=RANDOM[SEGMENTS](RANDOM[SEGMENTS](1,4),RANDOM[SEGMENTS](4,48))h,amplitude=0.9); }"+"\n"+
"}"+"\n";
	}


	/**
	 * applies configuration changes which have been temporarily staged in 
	 * memory, transmitting them to the relevant bots 
	 */
	public static void applyScriptCandidate(ControlClientSession session, BotSetConfiguration<?, ?> bots) {
		// The candidate is marked applied before sending. Bots removed in the meantime are skipped
		// rather than failing the whole set.
		bots.setScriptCandidateAsApplied();
		for (String bot : bots.getBots()) {
			BotConfiguration bc = bots.getBotConfiguration(bot);
			BotBehaviour<?, ?> bb = bots.getBotBehaviourApplied(bot);
			if (bc==null || bb==null) {
				// changed while sending; drop it for now
				LOG.warning("bot set changed while sending new configuration; ignoring "+bot);
				continue;
			}
			// The session must be an AbstractDmnControlClientSession, otherwise a
			// ClassCastException is thrown.
			AbstractDmnControlClientSession dmnSession = (AbstractDmnControlClientSession)session;
	    	dmnSession.getBotPlumber().configureBot(bc.getAddress(), bb);
		}
	}
	
	
	// TODO support movement of bots
	// TODO support for changing speed of app (ie time between calls to the app)
	// TODO support for changing number of bots
	
}
