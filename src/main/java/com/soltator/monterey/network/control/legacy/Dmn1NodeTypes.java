/*
 * Defines the node types used by this network layer, plus predicates that test a node record or a
 * bare type against them with equals. getIndex maps each type to a small ordinal and puts spare or
 * untyped records at 0. The router helpers group the types and decide which input types a router
 * type accepts. The record overloads read getNodeType and compare the constant against it.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.node.api.NodeType;

public class Dmn1NodeTypes extends BasicNodeTypes {
    public static NodeType MEDIATOR = new NodeTypeString("dmn1.M", "M");
    public static NodeType LPP = new NodeTypeString("dmn1.LPP", "LPP");
    public static NodeType M_ROUTER = new NodeTypeString("dmn1.MR", "MR");
    public static NodeType T_PROXY = new NodeTypeString("dmn1.TP", "TP");
    public static NodeType SATELLITE_BOT = new NodeTypeString("dmn1.SATELLITE_BOT", "Satellite Bot");
    public static NodeType JMS_BROKER = new NodeTypeString("dmn1.JMS_BROKER", "JMS broker");
    public static NodeType LPP_BACKUP = new NodeTypeString("dmn1.LPP_BACKUP", "LPP backup");
    
    public static boolean isMediator(NodeRecord nr) {
        return MEDIATOR.equals(nr.getNodeType());
    }
    
    public static boolean isLpp(NodeRecord nr) {
        return LPP.equals(nr.getNodeType());
    }
    
    public static boolean isMRouter(NodeRecord nr) {
        return M_ROUTER.equals(nr.getNodeType());
    }
    
    public static boolean isTProxy(NodeRecord nr) {
        return T_PROXY.equals(nr.getNodeType());
    }
    
    public static boolean isSatelliteLpp(NodeRecord nr) {
        return SATELLITE_BOT.equals(nr.getNodeType());
    }

    public static boolean isJmsBroker(NodeRecord nr) {
        return JMS_BROKER.equals(nr.getNodeType());
    }

    public static boolean isMediator(NodeType nr) {
        return MEDIATOR.equals(nr);
    }
    
    public static boolean isLpp(NodeType nr) {
        return LPP.equals(nr);
    }
    
    public static boolean isMRouter(NodeType nr) {
        return M_ROUTER.equals(nr);
    }
    
    public static boolean isTProxy(NodeType nr) {
        return T_PROXY.equals(nr);
    }
    
    public static boolean isSatelliteLpp(NodeType nr) {
        return SATELLITE_BOT.equals(nr);
    }

    public static boolean isJmsBroker(NodeType nr) {
        return JMS_BROKER.equals(nr);
    }
    
    /**
     * Gives LPP 1 through JMS_BROKER 6, in the order tested; a type matching none of the six gives
     * -1.
     */
    public static int getIndex(NodeType targetType) {
        if (LPP.equals(targetType)) {
            return 1;
        } else if (M_ROUTER.equals(targetType)) {
            return 2;
        } else if (MEDIATOR.equals(targetType)) {
            return 3;
        } else if (T_PROXY.equals(targetType)) {
            return 4;
        } else if (SATELLITE_BOT.equals(targetType)) {
            return 5;
        } else if (JMS_BROKER.equals(targetType)) {
            return 6;
        } else {
            return -1;
        }
    }
    
    /**
     * Records with a null type, or that isSpare reports as spare, get 0 before the type lookup, so
     * this form yields 0 to 6 or -1; for example an LPP record gives 1 and a spare one gives 0.
     */
    public static int getIndex(NodeRecord nr) {
        NodeType status = nr.getNodeType();
        if (status==null || isSpare(nr)) {
            return 0;
        } else {
            return getIndex(status);
        }
    }

    public static boolean isSpare(NodeType status) {
        return status==null || SPARE.equals(status);
    }
    
    public static boolean isAnyRouter(NodeRecord nid) {
    	// Counts JMS broker records as routers alongside MR and TP records.
    	return isMRouter(nid) || isTProxy(nid) || isJmsBroker(nid);
    }
    
    /**
     * Adds LPP and MEDIATOR to the router types; SATELLITE_BOT and LPP_BACKUP records are not
     * counted.
     */
    public static boolean isCoreCdm(NodeRecord nid) {
        return isMRouter(nid) || isTProxy(nid) || isLpp(nid) || isMediator(nid) || isJmsBroker(nid);
    }

    /**
     * Returns a boxed Boolean with three outcomes: true or false for SPARE and the four router
     * types it knows, and null for any other router type, so callers must test for null before
     * unboxing. router must be non-null, and input must be non-null whenever a known router
     * reaches an input.equals check. A JMS_BROKER accepts both LPP and MEDIATOR inputs.
     */
    public static Boolean isValidInputForRouter(NodeType input, NodeType router) {
        if (router.equals(SPARE)) return false;
        
        if (router.equals(M_ROUTER)) return input.equals(LPP); 
        if (router.equals(T_PROXY)) return input.equals(MEDIATOR);
        if (router.equals(JMS_BROKER)) return (input.equals(LPP) || input.equals(Dmn1NodeTypes.MEDIATOR));
        if (router.equals(MEDIATOR)) return false;
        
        // unknown router type: validity cannot be determined
        return null;
    }

    /**
     * Builds a new array on each call, so callers may modify it; SATELLITE_BOT, JMS_BROKER and
     * LPP_BACKUP are not in it.
     */
    public static NodeType[] coreFourTypes() {
        return new NodeType[] { LPP, M_ROUTER, MEDIATOR, T_PROXY };
    }

    /**
     * A record with no type is compared as SPARE, so isOfType(nr, SPARE) is true for untyped
     * records.
     */
    public static boolean isOfType(NodeRecord nr, NodeType statusType) {
        return isSameType(nr.getNodeType()==null ? SPARE : nr.getNodeType(), statusType);
    }

    /**
     * nodeStatusType must be non-null; isOfType ensures this by substituting SPARE.
     */
    public static boolean isSameType(NodeType nodeStatusType, NodeType targetStatusType) {
        return nodeStatusType.equals(targetStatusType);
    }
}
