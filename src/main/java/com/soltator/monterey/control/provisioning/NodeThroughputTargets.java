/*
 * Keeps one map of string properties per application name, created on first request and returned
 * on every later request, and writes throughput figures for an application onto a node record.
 * forApplication reads the concurrent map without locking and falls back to a synchronized method
 * only on a miss, so threads racing on the first request for a name get the same map.
 */
package com.soltator.monterey.control.provisioning;

import com.soltator.monterey.control.api.NodeRecord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeThroughputTargets {
    Map<String, Map<String, String>> propertiesByApplicationName = new ConcurrentHashMap<String, Map<String, String>>();

    public static final String VARIANCE = "variance";
    public static final String APP_ETRADE_TOB = "net.ezbrokerage.monterey.StockHandler";
    public static final String APP_ETRADE_FULL = "net.ezbrokerage.monterey.StockHandlerFullBroadcast";
    
    public static final double DEFAULT_M= 50.;
    public static final double DEFAULT_TP = 70.;
    public static final double DEFAULT_MR = 90.;
    
    public Map<String, String> forApplication (String applicationName) {
        // A null name is stored under the empty string, so null and "" share one map.
        if (applicationName == null) applicationName = "";
        
        Map<String, String> result = propertiesByApplicationName.get(applicationName);
        if (result != null) return result;
        
        return forApplicationInternal(applicationName);
    }

    public synchronized Map<String, String> forApplicationInternal(String applicationName) {
        // Second check under the lock, since another thread may have created the map between the
        // unlocked read and entering this method.
        Map<String, String> result = propertiesByApplicationName.get(applicationName);
        if (result != null) return result;

        // The per-application map keeps keys in insertion order and is not itself thread-safe.
        result = new LinkedHashMap<String, String>();
        propertiesByApplicationName.put(applicationName, result);
        return result;
    }
    
    public static void putCdmThroughputs(NodeRecord machine, String app, int atLpp, int atMr, int atM, int atTp, double variance) {
        // Numbers become strings in the order LPP, MR, M, TP, variance, e.g. atLpp 120 gives "120"
        // and variance 0.5 gives "0.5", and the record receives the map under the app key.
        Map<String, String> throughputs = new LinkedHashMap<String, String>();
        throughputs.put("LPP", ""+atLpp);
        throughputs.put("MR", ""+atMr);
        throughputs.put("M", ""+atM);
        throughputs.put("TP", ""+atTp);
        throughputs.put(VARIANCE, ""+variance);
        machine.setThroughputForDomain(app, throughputs);
    }
}
