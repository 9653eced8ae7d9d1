/*
 * Base implementation of Node that holds a node's properties, address and communications, and
 * dispatches its errors. The constructor wraps the raw Communications in a NodeCommunications
 * bound to this node and derives the node address from the comms address. Every error overload
 * ends in error(msg, e), which goes to each registered handler, or is logged as severe when none
 * is registered. The amalgamated handler lets other components feed errors into that same path.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.proc.ThreadStack;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General superclass for node logic; node implementations should sub-class this 
 * rather than implementing {@link Node}
 */
public abstract class AbstractNode implements Node {
    
    private final static Logger LOG = Loggers.getLogger(AbstractNode.class);

    private final PropertiesContext props;
    private final BasicNodeId address;
    private final NodeCommunications nodeComms;
    private final Communications rawComms;
    /**
     * Copy-on-write list, so handlers can be added while error() is iterating on another thread
     * without a ConcurrentModificationException; each iteration sees a snapshot.
     */
    private final Collection<NodeErrorHandler> errorHandlers = new CopyOnWriteArrayList<NodeErrorHandler>();
    
    public AbstractNode(@Nullable("to use new blank instance") PropertiesContext props, @NonNull Communications comms) {
        // A null props argument gets a fresh empty PropertiesContext, so getProperties never
        // returns null.
        this.props = (props==null) ? new PropertiesContext() : props;
        // comms must be non-null; its address is read once here and wrapped as this node's id.
        this.address = new BasicNodeId(comms.getAddress());
        this.rawComms = comms;
        // this is handed out before the constructor finishes: props, address and rawComms are
        // already assigned, but subclass fields are not yet initialised.
        this.nodeComms = NodeCommunications.newInstance(comms, this);
    }
    
    /**
     * generally, the node properties should either be updated in place (e.g. 
     * via node.getProperties().putAll(...) or else replaced through this method
     * <p>
     * the difference between {@link #replaceProperties} and 
     * {@link PropertiesContext#updatePropertiesStrings setting property strings}
     * is that this _replaces_ whole systems of properties.  in contrast, an 
     * invocation of {@link PropertiesContext#updatePropertiesStrings} will
     * only add new or undefined properties, specifying an extension to earlier 
     * properties (such as from {@link #replaceProperties} or {@link #updatePropertiesStrings}.
     * it will not overwrite existing properties; it is expected multiple
     * sources will merge incrementally.
     * <p>
     * replaceProperties can be used to initialise the properties, but should 
     * be used with caution if not beginning with a blank properties block.
     * <p>
     * an exception is that the basic node properties may be set here, 
     * directly overwriting any existing integer and string properties
     * of the same name(s). */
    public void replaceProperties(KeyValuePairList<String,String> vals) {
        // Changes the shared properties store in place, so anyone already holding getProperties()
        // sees the replacement.
        props.getProperties().replaceAll(vals);
    }
    
    @Override
    public NodeCommunications getCommunications() {
        return nodeComms;
    }
    /** do not use this comms for routing messages; use {@link #getCommunications()} or better {@link #getCommunications().getRouter()} */
    public Communications getRawCommunications() {
        return rawComms;
    }

    @Override
    public PropertiesContext getProperties() {
        return props;
    }

    @Override
    public NodeId getAddress() {
        return address;
    }
    
    @Override
    public final void error(Throwable e) {
        error(null, e);
    }
    
    @Override
    public final void error(String msg) {
        error(msg, null);
    }
    
    @Override
    public final void error(String msg, Throwable e) {
        // With no handlers, the error is logged at SEVERE with the node address, and a null msg
        // prints as "null". Once any handler is registered, nothing is logged here. Example:
        // error(e) arrives as error(null, e).
        if (errorHandlers.isEmpty()) {
            LOG.log(Level.SEVERE, "Unhandled error at node "+getAddress()+": "+msg, e);
        } else {
            // Handlers run in registration order on the calling thread; an exception from one
            // propagates and skips the rest.
            for (NodeErrorHandler errorHandler : errorHandlers) {
                errorHandler.onNodeError(msg, e);
            }
        }
    }
    
    /** amalgamated error handler, so any errors go to both the above handlers
     * and those registered on other nodes whose errors are routed to this one. 
     * see {@link Node#routeNodeErrorsTo(Node)} and {@link NodeCommunications#getErrorHandler()}. */
    public final NodeErrorHandler getAmalgamatedErrorHandler() {
        // A new anonymous handler on each call; it just re-enters error(msg, cause), so whatever
        // it receives follows the same handler-or-log path.
        return new NodeErrorHandler() {
            @Override
            public void onNodeError(String errorMessage, Throwable cause) {
                error(errorMessage, cause);
            }};
    }
    
    @Override
    public String toString() {
        // Yields e.g. "SimpleClassName[address]".
        return ThreadStack.getSimpleClassName(getClass())+"["+getAddress()+"]";
    }

    /** adds a node-specific handler for errors which are thrown at this node 
     * (not for those forwarded from other nodes) */
    public void addErrorHandler(NodeErrorHandler errorHandler) {
        // NodeAttachable handlers are given this node before being added, so they can refer to it
        // when first invoked.
        if (errorHandler instanceof NodeAttachable) ((NodeAttachable)errorHandler).preAttach(this);
        errorHandlers.add(errorHandler);
    }
    
    /** gets the set of individual error handlers which have been attached to this node
     * (note that there is also an amalgamated handler, available at {@link #getAmalgamatedErrorHandler()}) */
    public Collection<NodeErrorHandler> getErrorHandlers() {
        // Read-only view of the live list: later additions show through, but callers cannot add or
        // remove.
        return Collections.unmodifiableCollection(errorHandlers);
    }
}
