/*
 * Holds twelve watermark thresholds as doubles: a low and a high mark, at node and at pool level,
 * for each of three groups prefixed m, mr and tp, each paired with a property key constant.
 * toListOfKeyEqualValueStrings writes them out as key=value strings, and readFromProperties reads
 * them back from a PropertiesContext. newCopy chains the two to build a separate instance.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.collections.KeyValuePairSerialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BasicWatermarkPolicyConfiguration {
    
    // keys used in property context
    public static final String M_NODE_HIGH = "mNodeHighWaterMark";
    public static final String M_POOL_HIGH = "mPoolHighWaterMark";
    public static final String M_POOL_LOW = "mPoolLowWaterMark";
    public static final String M_NODE_LOW = "mNodeLowWaterMark";

    public static final String MR_NODE_HIGH = "mrNodeHighWaterMark";
    public static final String MR_POOL_HIGH = "mrPoolHighWaterMark";
    public static final String MR_POOL_LOW = "mrPoolLowWaterMark";
    public static final String MR_NODE_LOW = "mrNodeLowWaterMark";

    public static final String TP_NODE_HIGH = "tpNodeHighWaterMark";
    public static final String TP_POOL_HIGH = "tpPoolHighWaterMark";
    public static final String TP_POOL_LOW = "tpPoolLowWaterMark";
    public static final String TP_NODE_LOW = "tpNodeLowWaterMark";

    /**
     * These are public and unvalidated, and each starts at 0.0 until readFromProperties or a
     * caller sets it.
     */
    public double mNodeLowWaterMark;
    public double mNodeHighWaterMark;
    public double mPoolLowWaterMark;
    public double mPoolHighWaterMark;

    public double mrNodeLowWaterMark;
    public double mrNodeHighWaterMark;
    public double mrPoolLowWaterMark;
    public double mrPoolHighWaterMark;

    public double tpNodeLowWaterMark;
    public double tpNodeHighWaterMark;
    public double tpPoolLowWaterMark;
    public double tpPoolHighWaterMark;

    /**
     * Shared by every newCopy call to split the key=value strings built below back into
     * properties.
     */
    private static final KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators kvpParser = new KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators();
    
    public static BasicWatermarkPolicyConfiguration newCopy(BasicWatermarkPolicyConfiguration input) {
        // Copies by a round trip through text. For example, mNodeHighWaterMark 0.75 becomes
        // mNodeHighWaterMark=0.75, is parsed into the PropertiesContext and is read back as 0.75.
        // Double.toString and Double.parseDouble round-trip every double exactly, including NaN
        // and the infinities, so the copy holds the input's values.
        Collection<String> kevList = input.toListOfKeyEqualValueStrings();
        PropertiesContext pc = new PropertiesContext();
        for (String kev : kevList) {
            pc.getProperties().add(kvpParser.parseKeyValuePair(kev));
        }
        BasicWatermarkPolicyConfiguration result = new BasicWatermarkPolicyConfiguration();
        result.readFromProperties(pc);
        return result;
    }
    
    public Collection<String> toListOfKeyEqualValueStrings() {
        // Emits one entry per field in a fixed order: node high, pool high, pool low, node low
        // within each group. readFromProperties looks each key up by name, so this order matters
        // only to code that reads the list itself.
        List<String> result = new ArrayList<String>();
        result.add(M_NODE_HIGH + "=" + mNodeHighWaterMark);
        result.add(M_POOL_HIGH + "=" + mPoolHighWaterMark);
        result.add(M_POOL_LOW + "=" + mPoolLowWaterMark);
        result.add(M_NODE_LOW + "=" + mNodeLowWaterMark);
        
        result.add(MR_NODE_HIGH + "=" + mrNodeHighWaterMark);
        result.add(MR_POOL_HIGH + "=" + mrPoolHighWaterMark);
        result.add(MR_POOL_LOW + "=" + mrPoolLowWaterMark);
        result.add(MR_NODE_LOW + "=" + mrNodeLowWaterMark);
        
        result.add(TP_NODE_HIGH + "=" + tpNodeHighWaterMark);
        result.add(TP_POOL_HIGH + "=" + tpPoolHighWaterMark);
        result.add(TP_POOL_LOW + "=" + tpPoolLowWaterMark);
        result.add(TP_NODE_LOW + "=" + tpNodeLowWaterMark);
        
        return result;
    }
    
    public void readFromProperties(PropertiesContext properties) {
        // Every key must yield text that Double.parseDouble accepts. At the first value that
        // fails, it throws; fields assigned above that point keep their new values, and the rest
        // keep their old ones.
        mNodeHighWaterMark = Double.parseDouble(properties.getProperty(M_NODE_HIGH));
        mPoolHighWaterMark = Double.parseDouble(properties.getProperty(M_POOL_HIGH));
        mPoolLowWaterMark = Double.parseDouble(properties.getProperty(M_POOL_LOW));
        mNodeLowWaterMark = Double.parseDouble(properties.getProperty(M_NODE_LOW));
        
        mrNodeHighWaterMark = Double.parseDouble(properties.getProperty(MR_NODE_HIGH));
        mrPoolHighWaterMark = Double.parseDouble(properties.getProperty(MR_POOL_HIGH));
        mrPoolLowWaterMark = Double.parseDouble(properties.getProperty(MR_POOL_LOW));
        mrNodeLowWaterMark = Double.parseDouble(properties.getProperty(MR_NODE_LOW));
        
        tpNodeHighWaterMark = Double.parseDouble(properties.getProperty(TP_NODE_HIGH));
        tpPoolHighWaterMark = Double.parseDouble(properties.getProperty(TP_POOL_HIGH));
        tpPoolLowWaterMark = Double.parseDouble(properties.getProperty(TP_POOL_LOW));
        tpNodeLowWaterMark = Double.parseDouble(properties.getProperty(TP_NODE_LOW));
    }
}
