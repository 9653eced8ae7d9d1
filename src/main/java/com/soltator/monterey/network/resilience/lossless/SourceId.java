/*
 * Wraps a single string as an identifier whose equality and hash come only from that string, so
 * two instances built from the same text are interchangeable as map keys. fromLpp prefixes a
 * node's id with "lpp-" and a random part, while fromSegment and toSegment convert to and from the
 * raw string unchanged.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class SourceId implements StringConstructible, Serializable {

    private static final long serialVersionUID = 2688258263687268557L;

    public static SourceId fromLpp(NodeId val) {
        // Each call draws a new random part, so two calls with the same NodeId yield ids that are
        // almost certainly unequal.
        return new SourceId("lpp-"+ StringUtils.makeRandomId(4)+"-"+val.toString());
    }

    public static SourceId fromSegment(String segment) {
        return new SourceId(segment);
    }
    
    public static String toSegment(SourceId destination) {
        return destination.val;
    }

    private final String val;
    
    public SourceId(String val) {
        this.val = val;
    }
    
    public String toString() {
        return val;
    }
    
    public String getConstructionString() {
        return val;
    }

	public int hashCode() {
		return val.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof SourceId && val.equals(((SourceId)obj).val);
	}
}
