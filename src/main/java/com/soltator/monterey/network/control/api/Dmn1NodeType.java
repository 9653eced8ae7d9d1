/*
 * Lists the DMN1 node roles and converts each to and from the legacy NodeType. It also gives each
 * role a display label, says which roles count as routers, and says which role may send to which.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeType;

public enum Dmn1NodeType {LPP, MR, M, TP, SATELLITE_BOT, SPARE, CHANGING, JMS_BROKER, LPP_BACKUP;
    
    /**
     * Finds the constant by a linear scan of values(), comparing each constant's legacy type with
     * equals. If two constants mapped to equal legacy types, the one declared first would win. A
     * null argument throws NullPointerException, and no match throws IllegalArgumentException.
     */
    public static Dmn1NodeType valueOf(NodeType nodeType) {
        if (nodeType == null) {
            throw new NullPointerException("Node type must not be null");
        }
        
        for (Dmn1NodeType t : values()) {
            if (t.toLegacyType().equals(nodeType)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown Monterey node type: "+nodeType);
    }    

    public NodeType toLegacyType() {
        switch (this) {
        case LPP: return Dmn1NodeTypes.LPP;
        case MR: return Dmn1NodeTypes.M_ROUTER;
        case M: return Dmn1NodeTypes.MEDIATOR;
        case TP: return Dmn1NodeTypes.T_PROXY;
        case SATELLITE_BOT: return Dmn1NodeTypes.SATELLITE_BOT;
        case JMS_BROKER: return Dmn1NodeTypes.JMS_BROKER;
        case LPP_BACKUP: return Dmn1NodeTypes.LPP_BACKUP;
        case SPARE: return Dmn1NodeTypes.SPARE;
        // The legacy changing type needs a from and a to type; SPARE is used for both.
        case CHANGING:
            // arbitrary choice of from/to types
            return Dmn1NodeTypes.newChangingType(Dmn1NodeTypes.SPARE, Dmn1NodeTypes.SPARE);
        }
        // Unreached while every constant has a case above, but the method still needs a statement
        // after the switch.
        throw new IllegalStateException("Unknown Monterey node type: "+this);
    }
    
    /**
     * M is the only constant whose long label differs from getLabel: "mediator" instead of "M".
     */
    public String getLongLabel() {
        switch (this) {
        case M: return "mediator";
        default:
            return getLabel();            
        }
    }
    
    public String getLabel() {
        switch (this) {
        case SATELLITE_BOT: return "satellite bot";
        case JMS_BROKER: return "JMS";
        case LPP_BACKUP: return "LPP backup";
        case SPARE: return "spare";
        case CHANGING: return "changing...";
        }
        // LPP, MR, M and TP have no case, so they fall through to the enum name, for example
        // "LPP".
        return toString();
    }

    public boolean isRouter() {
        return this == Dmn1NodeType.LPP || this == Dmn1NodeType.MR || this == Dmn1NodeType.TP || this == Dmn1NodeType.JMS_BROKER;
    }
    
    /**
     * The relation is one-way: LPP may target MR, but MR, TP, SPARE, CHANGING and JMS_BROKER have
     * no valid targets at all.
     */
    public boolean isValidTarget(Dmn1NodeType otherType) {
        switch (this) {
        case LPP:
            return otherType == MR || otherType == JMS_BROKER;
        case M:
            return otherType == TP || otherType == JMS_BROKER;
        case SATELLITE_BOT:
            return otherType == LPP;
        case LPP_BACKUP:
            return otherType == MR || otherType == JMS_BROKER;
        default:
            return false;
        }
    }
}
