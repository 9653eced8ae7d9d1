/*
 * Builds the messages that nodes exchange for status reports, segment mediation, mediator and
 * proxy routing, LPP and satellite setup, segment handover, router switchover and resilience. Each
 * message is tagged with one of the type strings declared here. Node ids, class names and
 * descriptors are turned into strings with JarUrlUtils or the inherited class-loading context and
 * stored as key/value properties. Bulkier state travels as a Serializable payload such as
 * StateTransferRecord, a NodeDescription subclass or BackupAddressesRecord. Each builder delegates
 * to an inherited typed-message helper (plain, transition, dataplane, control or resilience
 * flavour) and may then add routing headers such as the segment or destination address. The
 * factory declares no instance fields, and callers can use the shared INSTANCE.
 */
package com.soltator.monterey.network.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.HubLppNodeProcessor;
import com.soltator.monterey.network.lpp.LppNodeProcessor;
import com.soltator.monterey.network.lpp.SatelliteLppNodeProcessor;
import com.soltator.monterey.network.m.MetricHandoverState;
import com.soltator.monterey.network.pubsub.HubLppNodeProcessorForPubSub;
import com.soltator.monterey.network.pubsub.LppNodeProcessorForPubSub;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.EventBatchRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends the basic control factory with this layer's vocabulary: type strings and property keys
 * as public constants, builders that fill them, and the serializable records carried as payloads.
 * Which inherited helper a builder calls is part of what the message is, so switching a builder to
 * another helper changes the message even when its properties stay the same.
 */
public class Dmn1MessageFactory extends BasicControlMessageFactory {
    
    /**
     * One static logger for the whole class, including the static nested BackupAddressesRecord.
     * Router-update builders trace at FINE only when that level is enabled. Serialization retries
     * in newReplicateEventMessage log at INFO, and unexpected removal counts in
     * BackupAddressesRecord log a warning.
     */
    private static final Logger LOG = Loggers.getLogger(Dmn1MessageFactory.class);
    
    
    // ************ status ************************

    public static final String DESCRIBE_MESSAGE_TYPE = "cloudsoft.dmn1.describe";
    /**
     * Request/response pair for node introspection. newDescribeMesage builds a bare typed request
     * with no properties. newDescribeResponseMessage carries one NodeDescription subclass as its
     * payload, whose type field and concrete class say what kind of node answered.
     */
    public static final String DESCRIBE_MESSAGE_RESPONSE_TYPE = "cloudsoft.dmn1.describereponse";
    
    // ************ segment mediation *************

    public static final String SEGMENT_HEADER = "MediationSegment";
    /**
     * Header names that address mediation traffic. SEGMENT_HEADER holds a segment name and is what
     * getTagOfMessage reads back. DESTINATION_ADDRESS_HEADER holds a SourceId turned into a
     * string. USER_HEADER carries the caller's user reference unchanged.
     */
    public static final String DESTINATION_ADDRESS_HEADER = "DestinationAddress";
    public static final String USER_HEADER = "UserReference";
    
    /**
     * Mediation traffic types. Request and response wrap the caller's payload and add all three
     * headers above. Broadcast adds only the segment header. Management is built through the
     * inherited control-message helper and gets no headers at all.
     */
    public static final String MEDIATION_REQUEST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Request";
    public static final String MEDIATION_RESPONSE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Response";
    public static final String MEDIATION_BROADCAST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Broadcast";
    public static final String MEDIATION_MANAGEMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Management";
    
    // ************ mediation-segment control **************
    
    public static final String MEDIATION_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.Init";
    /**
     * Keys of the mediator init message. newMediatorInitProperties stores the downstream router
     * under the delivery-proxy key. The upstream key can appear several times, once per upstream
     * router, so every value under it has to be collected rather than just the first.
     */
    public static final String MEDIATION_CONTROL_INIT_SEGMENT_PROCESSOR_PROPERTY = "segment.SetProcessorClass";
    public static final String MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "deliveryProxyAddress";
    public static final String MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";
    
    /**
     * Type for handing segments to a mediator. newMediatorAddSegmentMessage writes one segmentName
     * property per segment, so one message can add many segments; it does not use the prefix
     * declared next.
     */
    public static final String MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.segment.Add";
    /**
     * Has the same value as ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX, so a key such as segment:s1 is
     * spelled identically in both message families.
     */
    public static final String MEDIATION_CONTROL_SEGMENT_PROPERTY_PREFIX = "segment:";

    // ************ mediator routing **************
    
    public static final String ROUTER_UPDATE_MESSAGE_TYPE = "cloudsoft.dmn1.router.Update";
    /**
     * The removal form lists bare segment names under SEGMENT_NAME_PROPERTY rather than prefixed
     * keys, and carries no address for them. The add form maps prefixed segment keys to mediator
     * addresses.
     */
    public static final String ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE = "cloudsoft.dmn1.router.UpdateRemoval";
    /**
     * Each update key is this prefix followed by the segment name, and its value is the mediator's
     * address string. For example, segment s1 routed to mediator A gives the pair segment:s1 = A's
     * string form.
     */
    public static final String ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX = "segment:";
    
    // ************ proxy routing **************
    
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta";
    /**
     * Downstream recipient types. SetDownstreamRecipients carries the whole LPP-to-node table,
     * while the addition and removal deltas each carry a single entry. All three use the same lpp:
     * key format.
     */
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta";
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.SetDownstreamRecipients";
    /**
     * Each proxy key is this prefix plus the LPP SourceId's string form, and the value is the
     * string of the NodeId that LPP maps to. Two LPPs therefore give two distinct prefixed keys in
     * one message.
     */
    public static final String PROXY_UPDATE_LPP_PROPERTY_PREFIX = "lpp:";
    
    // ************ external lpps control **************
    
    public static final String LPP_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.Init";
    /**
     * Keys of the LPP init message. The downstream key holds one address; for a satellite it holds
     * the relay LPP. The upstream key repeats once per upstream router in the pub/sub builders and
     * has the same string as the mediator's upstream key.
     */
    public static final String LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamRouterAddress";
    public static final String LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";
    
    
    public static final String LPP_SATELLITE_RTT_REQUIRED_HEADER = "rttRequired";
    /**
     * Satellite hello and goodbye vocabulary. The id and address keys have the same strings in the
     * hello and goodbye sets. Throttle carries the update period as a decimal integer string and
     * dropStale carries true or false; those two appear only in the five-argument hello overload.
     */
    public static final String LPP_SATELLITE_HELLO_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteHello";
    public static final String LPP_SATELLITE_HELLO_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_HELLO_ADDRESS_PROPERTY = "address";
    public static final String LPP_SATELLITE_HELLO_THROTTLE_PROPERTY = "throttle";
    public static final String LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY = "dropStale";
    
    /**
     * Abort carries only the satellite's address, under the same address key as hello. Unlike
     * hello and goodbye, it is built as a plain transition message rather than a dataplane one.
     */
    public static final String LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteAbort";
    public static final String LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY = "address";
    
    public static final String LPP_SATELLITE_GOODBYE_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteGoodbye";
    public static final String LPP_SATELLITE_GOODBYE_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY = "address";

    // ************ router failure **************

    public static final String ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure";
    /**
     * Router switchover types. Initiate and on-old-router-failure name both routers. Goodbye,
     * hello, last-via-old and first-via-new carry only the route id and are built as dataplane
     * messages. The downstream unstable/stable pair names the affected downstream addresses.
     */
    public static final String ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchover";
    public static final String ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.GoodbyeRouter";
    public static final String ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.HelloRouter";
    public static final String ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE = "cloudsoft.dmn1.LastViaOld";
    public static final String ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE = "cloudsoft.dmn1.FirstViaNew";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamUnstable";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamStable";
    
    /**
     * Address keys for switchover messages. The downstream key is repeated once per distinct
     * address in the unstable message and appears once in the stable one.
     */
    public static final String ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY = "oldRouterAddress";
    public static final String ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY = "newRouterAddress";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamAddress";

    /**
     * Same string as ROUTE_ID_HEADER. Every switchover builder in this class puts its new or
     * recovery route id under this property key.
     */
    public static final String ROUTE_ID_PROPERTY = "routeId";
    
    public static final String ROUTE_ID_HEADER = "routeId";

    public static final String REPLACES_ROUTE_ID_PROPERTY = "replacesRouteId";
    public static final String ROUTER_SWITCHOVER_ERROR_PROPERTY = "errorState";
    public static final String ROUTER_SWITCHOVER_ERROR_MESSAGE_PROPERTY = "errorMsg";

    /**
     * Builds the full downstream recipient table for a proxy. Each map entry becomes one property,
     * keyed lpp: plus the LPP id string, with the node's string as value, in the map's iteration
     * order. Entries lpp1 to A and lpp2 to B give two properties; an empty map gives a message
     * with no recipient properties.
     */
    public Message newProxySetDownstreamRecipientsMessage(TransitionId transitionId, Map<SourceId, NodeId> recipients) {
        // Rejects a null key before any property is built; null values are not checked. On maps
        // whose key sets refuse null lookups, such as ConcurrentHashMap, the contains call itself
        // throws NullPointerException instead of reaching the explicit throw.
        if (recipients.keySet().contains(null)) {
            throw new NullPointerException("LPP ids must not be null: transitionId="+transitionId+"; recipients="+recipients);
        }
        
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (Map.Entry<SourceId, NodeId> entry : recipients.entrySet()) {
            SourceId lppId = entry.getKey();
            NodeId nodeId = entry.getValue();
            // Key and value are both made with the same JarUrlUtils call, so the id and node
            // strings here match those produced by every other builder in this class.
            properties.add(PROXY_UPDATE_LPP_PROPERTY_PREFIX + JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(nodeId));
        }

        Message result = newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE, transitionId, properties);
        return result;
    }

    /**
     * Builds a one-entry delta that adds a single LPP-to-node pair, in exactly the key and value
     * format used by the full table. A receiver can therefore parse a delta entry the same way as
     * a table entry.
     */
    public Message newDownstreamSetAddDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node) {
        // Both the id and the node are required, whereas the full-table builder checks only keys.
        // The transition id appears only in the exception text, so a null transition id is not
        // rejected here.
        if (lppId == null || node == null) {
            throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        }
        
        Message result = newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX + JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node))
        );
        return result;
    }

    /**
     * Counterpart of the addition delta: same key, same value and same null checks; only the
     * message type differs. The node is therefore still sent for a removal.
     */
    public Message newDownstreamSetRemoveDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node) {
        if (lppId == null || node == null) {
            throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        }
        
        Message result = newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX + JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node))
        );
        return result;
    }

    /**
     * Init message for an external LPP. Like the resilient master init, it names the resilience
     * class and replication mode, the LppNodeProcessor class and the LPP id. It carries no
     * application descriptor and no isMaster flag, and adds the manager and monitor addresses
     * instead. Because the replication mode is turned into text with toString, a null mode throws
     * NullPointerException.
     */
    public Message newExternalLppInitMessage(TransitionId transitionId, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode,
            NodeId managerAddress, NodeId monitorAddress, SourceId lppId) {
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId,
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
            StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
            StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
            StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
            StringKeyValuePair.pair(MANAGER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(managerAddress)),
            StringKeyValuePair.pair(MONITOR_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddress))
        );
    }
    
    /**
     * Master init for a resilient LPP. It carries the application descriptor, the downstream
     * router, the resilience class and mode, and the LppNodeProcessor class name as resolved by
     * the inherited class-loading context. It also carries the LPP id under masterId and
     * isMaster=true.
     */
    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode, SourceId lppId) {
        // Checked only when the JVM runs with assertions enabled. Without -ea, a null descriptor
        // goes straight on to JarUrlUtils.
        assert appDescriptor != null;
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
            StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
            StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
            StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
            StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
            StringKeyValuePair.pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString())
        );
    }

    /**
     * Backup counterpart of the resilient master init. It sends no LPP id and sets isMaster=false;
     * all other properties match. It also shares the master's message type, so the isMaster value
     * is what tells the two apart.
     */
    public Message newLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor != null;
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
            StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
            StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
            StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
            StringKeyValuePair.pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString())
        );
    }

    /**
     * Pub/sub variant of the master init. It sends no resilience class or mode, names
     * LppNodeProcessorForPubSub, and adds one upstreamRouterAddress per router in iteration order.
     * Routers R1 and R2 give, in order: appDescriptor, downstream, upstream=R1, upstream=R2,
     * processor class, isMaster=true, masterId. An empty router collection just omits the upstream
     * entries.
     */
    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor != null;
        // A growable list is used instead of the fixed varargs form because the number of upstream
        // entries depends on the collection passed in.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        // The loop has no braces, so only the single upstream add repeats; the processor class,
        // isMaster and masterId entries are added once after it.
        for (NodeId upstreamRouter : upstreamRouters)
            properties.add(LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessorForPubSub.class));
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }

    /**
     * Hub LPP master init. Its property layout is the same as the resilient LPP master init,
     * except that the processor class is HubLppNodeProcessor.
     */
    public Message newHubLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode, SourceId lppId) {
        assert appDescriptor != null;
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
            StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
            StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
            StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
            StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
            StringKeyValuePair.pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString())
        );
    }

    /**
     * Hub backup init, laid out like the LPP backup init but naming HubLppNodeProcessor: no
     * masterId, and isMaster=false.
     */
    public Message newHubLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor != null;
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
            StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
            StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
            StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
            StringKeyValuePair.pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString())
        );
    }

    /**
     * Pub/sub hub init. It follows the same property order as the pub/sub LPP init, names
     * HubLppNodeProcessorForPubSub, and sends no resilience settings.
     */
    public Message newHubLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor != null;
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        for (NodeId upstreamRouter : upstreamRouters)
            properties.add(LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessorForPubSub.class));
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }
    
    /**
     * Satellite init carries no resilience class or mode and no upstream routers. It always sets
     * isMaster=true and names SatelliteLppNodeProcessor as the processor class.
     */
    public Message newSatelliteLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId relayLppAddress, SourceId lppId) {
        assert appDescriptor != null;
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
            StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
            // the relay LPP is passed as the downstream router address
            StringKeyValuePair.pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(relayLppAddress)),
            StringKeyValuePair.pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(SatelliteLppNodeProcessor.class)),
            StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
            StringKeyValuePair.pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString())
        );
    }

    /**
     * Short hello with only address and id, built as a dataplane message; it carries no throttle
     * or dropStale property. The five-argument overload adds those two.
     */
    public Message newSatelliteHelloMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId)
        );
    }

    public Message newSatelliteHelloAbortMessage(TransitionId transitionId, NodeId satelliteAddress) {
        return newTypedTransitionMessageWithProperties(LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress))
        );
    }

    /**
     * Goodbye mirrors the short hello. It uses its own goodbye key constants, whose strings equal
     * the hello ones, and is also built as a dataplane message.
     */
    public Message newSatelliteGoodbyeMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_GOODBYE_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                StringKeyValuePair.pair(LPP_SATELLITE_GOODBYE_ID_PROPERTY, satelliteId)
        );
    }
    
    /**
     * Full hello. The update period is written with Integer.toString, so 500 becomes "500" and a
     * negative period keeps its minus sign. The drop-stale flag is written as "true" or "false" by
     * Boolean.toString.
     */
    public Message newSatelliteHelloMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId, int updatePeriod, boolean dropStaleBroadcasts) {
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId),
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_THROTTLE_PROPERTY, Integer.toString(updatePeriod)),
                StringKeyValuePair.pair(LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY, Boolean.toString(dropStaleBroadcasts))
        );
    }    
    
    /**
     * Reads the segment header set by several builders here, for example the mediation request,
     * newAckToMediator and the handover complete-for-upstream-router message. For a message
     * without that header, it returns whatever getHeader gives for a missing name.
     */
    public static String getTagOfMessage(Message msg) {
        return msg.getHeader(SEGMENT_HEADER);
    }

    /**
     * Shared factory instance. LOG is declared earlier and every String constant is a compile-time
     * constant, so all of them are already set when this instance is constructed during class
     * initialization.
     */
    public static final Dmn1MessageFactory INSTANCE = new Dmn1MessageFactory();

    // ************ status ************************

    public static final String STATUS_SEGMENT_ADDED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentAdded";
    /**
     * Status notifications, built as plain typed messages with no transition id. Apart from
     * segments-added, they carry their data as properties rather than as a payload.
     */
    public static final String STATUS_SEGMENT_DEPARTED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentDeparted";
    public static final String STATUS_SEGMENT_ARRIVED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentArrived";
    public static final String STATUS_NODE_TYPE_GAINED_MESSAGE_TYPE = "cloudsoft.dmn.status.NodeTypeGained";
    public static final String STATUS_NODE_TYPE_LOST_MESSAGE_TYPE = "cloudsoft.dmn.status.NodeTypeLost";
    public static final String STATUS_ROUTER_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.RouterChanged";
    public static final String STATUS_NODE_BACKUPS_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.BackupsChanged";
    public static final String STATUS_LPP_MASTER_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.LppMasterChanged";
    public static final String STATUS_NODE_NO_LONGER_BACKUP_MESSAGE_TYPE = "cloudsoft.dmn.status.noLongerBackup";
    
    /**
     * Status property keys. The node address and node type use the literal keys node.Address and
     * node.Type, written inline in the builders, rather than constants from this list.
     */
    public static final String OLD_TARGET_PROPERTY = "oldTarget";
    public static final String NEW_TARGET_PROPERTY = "newTarget";
    public static final String OLD_MEDIATOR_PROPERTY = "oldMediator";
    public static final String NEW_MEDIATOR_PROPERTY = "newMediator";
    public static final String NODE_BACKUPS_PROPERTY = "backups";

    /**
     * Key for the application descriptor string in the mediator and LPP init messages. Its value
     * is whatever JarUrlUtils produces for the descriptor.
     */
    public static final String APP_DESCRIPTOR_PROPERTY = "appDescriptor";
    
    /**
     * Lists every segment under the repeated segmentName key, then the new mediator once. Unlike
     * the other status builders, it passes the list to newTypedMessageWithPayload, so the list
     * travels as the payload rather than as properties. Segments s1 and s2 on mediator M give the
     * payload segmentName=s1, segmentName=s2, newMediator=M.
     */
    public Message newSegmentsAddedStatusMessage(Collection<String> segments, NodeId mediator) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String segment : segments) {
            properties.add(SEGMENT_NAME_PROPERTY, segment);
        }
        properties.add(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator));
        return newTypedMessageWithPayload(STATUS_SEGMENT_ADDED_MESSAGE_TYPE, properties);
    }

    /**
     * Departed and arrived carry the same three properties (segment, old mediator and new
     * mediator) and differ only in type. Each side of a move can therefore report it with
     * identical arguments.
     */
    public Message newSegmentDepartedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        return newTypedMessageWithProperties(STATUS_SEGMENT_DEPARTED_MESSAGE_TYPE, 
                StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment),
                StringKeyValuePair.pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)), 
                StringKeyValuePair.pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM))
                                    );
    }

    public Message newSegmentArrivedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        return newTypedMessageWithProperties(STATUS_SEGMENT_ARRIVED_MESSAGE_TYPE, 
                StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment), 
                StringKeyValuePair.pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)), 
                StringKeyValuePair.pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM))
                                    );
    }

    /**
     * The node type is written with toString. The node-down notification further below writes its
     * type with name(), and the two strings differ if the enum overrides toString.
     */
    public Message newNodeTypeGainedStatusMessage(Dmn1NodeType type, NodeId node) {
        return newTypedMessageWithProperties(STATUS_NODE_TYPE_GAINED_MESSAGE_TYPE,
                StringKeyValuePair.pair("node.Type", type.toString()),
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node))
                                    );
    }

    public Message newNodeTypeLostStatusMessage(Dmn1NodeType type, NodeId node) {
        return newTypedMessageWithProperties(STATUS_NODE_TYPE_LOST_MESSAGE_TYPE,
                StringKeyValuePair.pair("node.Type", type.toString()),
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node))
                                    );
    }

    /**
     * node.Address holds the source node whose router target changed. The old and new targets are
     * each turned into strings separately and stored under their own keys.
     */
    public Message newRouterChangedStatusMessage(NodeId source, NodeId oldTarget, NodeId newTarget) {
        return newTypedMessageWithProperties(STATUS_ROUTER_CHANGED_MESSAGE_TYPE, 
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                StringKeyValuePair.pair(OLD_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldTarget)),
                StringKeyValuePair.pair(NEW_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newTarget))
                                    );
    }

    /**
     * The backups collection is copied into a NodeId array and turned into a single string, so the
     * whole list travels in one backups property. An empty collection still produces that
     * property, from a zero-length array.
     */
    public Message newBackupsChangedStatusMessage(NodeId source, Collection<NodeId> backups) {
        return newTypedMessageWithProperties(STATUS_NODE_BACKUPS_CHANGED_MESSAGE_TYPE, 
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                StringKeyValuePair.pair(NODE_BACKUPS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(backups.toArray(new NodeId[backups.size()])))
                                    );
    }
    
    /**
     * Both ids are required and checked before any conversion. The LPP id goes under masterId, the
     * same key newPromoteLppBackupMessage uses for it, and the master node goes under
     * node.Address.
     */
    public Message newLppMasterChangedStatusMessage(SourceId lppId, NodeId master) {
        if (lppId == null || master == null) {
            throw new NullPointerException("Must not be null: lppId="+lppId+"; master="+master);
        }
        
        return newTypedMessageWithProperties(STATUS_LPP_MASTER_CHANGED_MESSAGE_TYPE, 
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId))
                                    );
    }
    
    /**
     * Carries only the node's address. A null node is rejected with an explicit
     * NullPointerException whose text shows node=null.
     */
    public Message newNoLongerBackupStatusMessage(NodeId node) {
        if (node == null) {
            throw new NullPointerException("Must not be null: node="+node);
        }
        
        return newTypedMessageWithProperties(STATUS_NODE_NO_LONGER_BACKUP_MESSAGE_TYPE, 
                StringKeyValuePair.pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node))
                                    );
    }

    // ************ segment data ************************

    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegment";
    /**
     * Segment registry request and ack types. Each request is matched to its ack by the
     * message.uid header, which every builder below copies from the caller's messageUid.
     */
    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegments";
    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegmentsAck";
    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegmentAck";
    
    /**
     * segmentName is reused by many builders here to list segment names, one property per name.
     * segmentSummary holds the summary string in the add-segment request.
     */
    public static final String SEGMENT_NAME_PROPERTY = "segmentName";

    public static final String SEGMENT_SUMMARY_PROPERTY = "segmentSummary";
    /**
     * In a switchover abort, failedRouteId names the route that failed, and routeId in the same
     * message holds the recovery route.
     */
    public static final String FAILED_ROUTE_ID_PROPERTY = "failedRouteId";
    public static final String ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverAborted";
    public static final String ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverRecovery";
    public static final String ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterUpdateRecovery";
    
    
    /**
     * Immutable segment-to-address pair used by newRouterUpdateMessage. The address is converted
     * once, at creation, into addressString, which goes on the wire. conciseAddressString keeps
     * the NodeId's own toString and is used only by this entry's toString, for logs.
     */
    public static final class RouterUpdateEntry {
        public final String segmentName;
        public final String addressString;
        private final String conciseAddressString;
        public static RouterUpdateEntry create(String segmentName, NodeId address) {
            return new RouterUpdateEntry(segmentName, address);
        }
        private RouterUpdateEntry(String segmentName, NodeId address) {
            this.segmentName = segmentName;
            this.addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
            // toString is called on the NodeId directly, so a null address throws
            // NullPointerException here if the JarUrlUtils call before it has not already failed.
            this.conciseAddressString = address.toString();
        }
        
        @Override
        public String toString() {
            // Produces segment->address, for example s1->M1 when the NodeId prints as M1, which
            // keeps log lines short.
            return segmentName+"->"+conciseAddressString;
        }
    }

    /**
     * Builds the add-segment request. A summary that is StringConstructible is converted to a
     * string as it stands; any other implementation is first wrapped in a BasicSegmentSummary, and
     * the wrapper is converted instead. The sender's address goes under node.Address, and
     * messageUid becomes the message.uid header, which newAddSegmentAckMessage sets on the reply
     * from the same kind of uid.
     */
    public Message newAddSegmentMessage(SegmentSummary segment, String messageUid, NodeId sender) {
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(sender);
        String segmentString;
        if (segment instanceof StringConstructible) {
            segmentString = JarUrlUtils.toStringUsingDefaultClassloadingContext(segment);
        } else {
            segmentString = JarUrlUtils.toStringUsingDefaultClassloadingContext(new BasicSegmentSummary(segment));
        }
        Message msg = newTypedMessageWithProperties(SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE, 
                StringKeyValuePair.pair(SEGMENT_SUMMARY_PROPERTY, segmentString),
                StringKeyValuePair.pair("node.Address", addressString));
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    /**
     * Asks for the segment list. It carries only the sender address and the message.uid header,
     * which newGetSegmentAckMessage sets on the reply.
     */
    public Message newGetSegmentsMessage(String messageUid, NodeId sender) {
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(sender);
        Message msg = newTypedMessageWithProperties(SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE, 
                StringKeyValuePair.pair("node.Address", addressString));
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    /**
     * The add-segment ack has no properties and no payload; its only content is the message.uid
     * header.
     */
    public Message newAddSegmentAckMessage(String messageUid) {
        Message msg = newTypedMessage(SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    /**
     * Replies with the segments under keys the caller chose. Each value is replaced by a
     * SerializableSegmentSummary snapshot, so summaries that are not Serializable themselves can
     * still travel. A LinkedHashMap keeps the caller's iteration order, and the cast to
     * Serializable holds because LinkedHashMap implements it.
     */
    public Message newGetSegmentAckMessage(Map<String, ? extends SegmentSummary> segments, String messageUid) {
        Map<String, SegmentSummary> serializableSegments = new LinkedHashMap<String, SegmentSummary>();
        for (Map.Entry<String, ? extends SegmentSummary> entry : segments.entrySet()) {
            serializableSegments.put(entry.getKey(), new SerializableSegmentSummary(entry.getValue()));
        }
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE, (Serializable) serializableSegments);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }
    
    
    /**
     * For backwards compatibility - you should instead be using 
     * {@link #newGetSegmentAckMessage(Map, String)}, which lets the caller choose the keys of the segments. 
     */
    @SuppressWarnings("deprecation")
    public Message newGetSegmentAckMessage(Collection<? extends SegmentSummary> segments, String messageUid) {
        // Keys collide when two summaries share a uid. The later summary replaces the earlier
        // value, but LinkedHashMap keeps the first one's position, so uids A, B, A give two
        // entries ordered A, B, holding the second A's snapshot.
        Map<String, SegmentSummary> serializableSegments = new LinkedHashMap<String, SegmentSummary>();
        for (SegmentSummary segmentSummary : segments) {
            // keyed by segment uid rather than display name
            serializableSegments.put(segmentSummary.getUid(), new SerializableSegmentSummary(segmentSummary));
        }
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE, (Serializable) serializableSegments);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    // ************ segment mediation **************
    
    public Message newMediationRequestMessage(SourceId originator, String userRef, String segment, Serializable data) {
        // The request puts the originator's id in the destination-address header, the same header
        // the response builder fills with its destination id. Segment and user reference go in
        // their own headers, and the data is the payload.
        Message msg = newTypedMessageWithPayload(MEDIATION_REQUEST_MESSAGE_TYPE, data);
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(originator));
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }
    
    public Message newMediationResponseMessage(SourceId destination, String userRef, String segment, Serializable data) {
        Message msg = newTypedMessageWithPayload(MEDIATION_RESPONSE_MESSAGE_TYPE, data);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }
    
    /**
     * Built through the control-message helper with no segment or destination header, unlike the
     * request and response builders.
     */
    public Message newMediationManagementMessage(Serializable payload) {
        Message msg = newTypedControlMessageWithPayload(MEDIATION_MANAGEMENT_MESSAGE_TYPE, payload);
        return msg;
    }
    
    public Message newMediationBroadcastMessage(String segment, Object data) {
        // data is cast to Serializable at this point, so a non-Serializable object fails here with
        // ClassCastException, while null passes the cast.
        Message msg = newTypedMessageWithPayload(MEDIATION_BROADCAST_MESSAGE_TYPE, (Serializable) data);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    // ************ mediation-segment controlling **************
    
    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamDeliveryAddress, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        // Both mediator init overloads start from newMediatorInitProperties; this one adds no
        // upstream routers.
        return newTypedTransitionMessageWithProperties(MEDIATION_CONTROL_INIT_MESSAGE_TYPE, transitionId,
                newMediatorInitProperties(appDescriptor, downstreamDeliveryAddress, resilienceClass, resilienceReplicationMode));
    }

    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode, Collection<NodeId> upstreamRouters) {
        // Starts from the four shared properties, then appends one upstream address per router, so
        // the upstream entries always come after the replication mode. Two upstream routers give
        // six properties in total.
        StringKeyValuePairArrayList properties = newMediatorInitProperties(appDescriptor, downstreamRouter, resilienceClass, resilienceReplicationMode);
        
        for (NodeId upstreamRouter : upstreamRouters)
            properties.add(MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        
        return newTypedTransitionMessageWithProperties(MEDIATION_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }

    /**
     * Builds the four base init properties in a fixed order: descriptor, downstream address under
     * the delivery-proxy key, resilience class name from the class-loading context, and
     * replication mode via toString. A null mode throws NullPointerException here.
     */
    private StringKeyValuePairArrayList newMediatorInitProperties(MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        return new StringKeyValuePairArrayList(
                StringKeyValuePair.pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                StringKeyValuePair.pair(MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouter)),
                StringKeyValuePair.pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
                StringKeyValuePair.pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString())
        );
    }
    
    /**
     * One segmentName pair per segment, in a list sized to the segment count. An empty collection
     * gives an add-segment message with no segment properties.
     */
    public Message newMediatorAddSegmentMessage(TransitionId transitionId, Collection<String> segments) {
        Collection<StringKeyValuePair> pairs = new ArrayList<StringKeyValuePair>(segments.size());
        for (String segment : segments) {
            pairs.add(StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment));
        }
        return newTypedTransitionMessageWithProperties(MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE, transitionId, pairs);
    }
    
    // ************ mediator routing **************

    public Message newRouterUpdateMessage(TransitionId transitionId, RouterUpdateEntry... entries) {
        // Each entry contributes a key of segment: plus its segment name and, as value, the
        // address string made when the entry was created. Entries s1->M1 and s2->M2 therefore give
        // segment:s1=M1 and segment:s2=M2 in their string forms, in the order the entries were
        // passed.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (RouterUpdateEntry entry : entries) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX+entry.segmentName, entry.addressString);
        }
        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_MESSAGE_TYPE, transitionId, properties);
        // The level check avoids building the message's string form when FINE logging is off.
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: "+msg);
        return msg;
    }
    
    public Message newRouterUpdateMessageDelta(TransitionId transitionId, NodeId mediator, Collection<String> segments) {
        // Converts the mediator once and reuses that string for every segment, since all segments
        // in this delta route to the same mediator. It uses the same type as the full update, so
        // the two forms look alike on the wire.
        String mediatorString = JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String s : segments) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX+s, mediatorString);
        }
        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: "+msg);
        return msg;
    }

    public Message newRouterUpdateMessageRemoval(TransitionId transitionId, Collection<String> segments) {
        // Removal lists each segment under the plain segmentName key rather than the segment:
        // prefix, and uses the separate removal type.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String s : segments) {
            properties.add(SEGMENT_NAME_PROPERTY, s);
        }
        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: "+msg);
        return msg;
    }
    
    /**
     * Recovery update built from a map of segment to new mediator. It uses the same segment: key
     * format as the normal update but its own recovery type, and entries follow the map's
     * iteration order.
     */
    public Message newRouterUpdateRecoveryMessage(TransitionId transitionId, Map<String, NodeId> newSegmentAllocations) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (Map.Entry<String, NodeId> entry : newSegmentAllocations.entrySet()) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX+entry.getKey(), JarUrlUtils.toStringUsingDefaultClassloadingContext(entry.getValue()));
        }
        newTypedMessageWithPayload(ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, properties);
        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: "+msg);
        return msg;
    }
    
    // ************ mediation-segment handover **************

    public static final String MEDIATION_SEGMENT_HANDOVER_PREFIX = "cloudsoft.dmn1.mediation.management.handover.";
    
    /**
     * Each handover type is the shared handover prefix plus a suffix such as Begin. Because these
     * are constant expressions, their values are fixed at compile time.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "Begin";
    public static final String MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER = MEDIATION_SEGMENT_HANDOVER_PREFIX + "CompleteForUpstreamRouter";

    /**
     * The uid header and the uid property share the string handover.uid. The builders in this
     * class put the handover uid in the property.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_UID_HEADER = "handover.uid";
    
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID = "handover.uid";
    /**
     * Used only by the aborted message, to hold the failed handover's uid next to the recovery
     * handover's uid.
     */
    public static final String FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID = "handover.faileduid";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT = "handover.segment";
    /**
     * Keys for the old mediator, the new mediator and the upstream router, each holding a NodeId
     * string made with JarUrlUtils.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD = "handover.m.old";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW = "handover.m.new";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER = "handover.upstreamrouter";
    
    /**
     * The state type carries a StateTransferRecord payload instead of properties.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "State";
    
    public static final String ROUTED_BY_PROPERTY = "mediation.routed.by";
    public static final String FORWARDED_BY_PROPERTY = "mediation.forwarded.by";
    public static final String FORWARDED_PROPERTY = "mediation.forwarded";

    /**
     * Router-update step of a handover. Its message also carries the mediator router's address
     * under handover.mr.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "RouterUpdate";

    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER = "handover.mr";

    /**
     * Marker types around the switch of a segment's downstream flow. Each carries only the
     * handover uid and the segment.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_LAST_FROM_OLD_M_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "DownstreamLastFromOld";
    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_FIRST_FROM_NEW_M_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "DownstreamFirstFromNew";

    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "DownstreamComplete";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP = "handover.lpp";

    /**
     * Cross-stream completion has three types. The plain one takes its uid from the transition id.
     * The at-old and at-new variants take an explicit handover id and also name the reporting
     * mediator.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "CrossStreamComplete";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "CrossStreamCompleteAtOld";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "CrossStreamCompleteAtNew";

    public static final String MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE = MEDIATION_SEGMENT_HANDOVER_PREFIX + "Aborted";
    
    // ************ resilience constants **************

    public static final String SEQUENCE_NUMBER_HEADER = "resilience.seq";
    public static final String SENDER_ROUTE_HEADER = "resilience.route";
    public static final String SOURCE_ID_HEADER = "resilience.source";
    public static final String DESTINATION_ID_HEADER = "resilience.destination";
    /**
     * Every backup-side type below starts with this prefix, for example
     * resilience.backup.eventbatch. Master-side types start with resilience.master and promotion
     * types with resilience.promote, so a type can be classified by which prefix it starts with.
     */
    public static final String RESILIENCE_BACKUP_MESSAGE_TYPE_PREFIX = "resilience.backup";
    public static final String RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE = "resilience.backup.eventbatch";
    public static final String RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE = "resilience.backup.event";
    public static final String RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE = "resilience.backup.eventack";
    public static final String DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE = "resilience.backup.discardAllFromMaster";
    public static final String DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE = "resilience.backup.discardSegments";
    /**
     * Master-side types cover acks, backup-list changes and their responses, the missed-message
     * exchange, node-down notices and is-master queries.
     */
    public static final String RESILIENCE_MASTER_MESSAGE_TYPE_PREFIX = "resilience.master";
    public static final String RESILIENCE_ACK_MESSAGE_TYPE = "resilience.master.ack";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE = "resilience.master.addressList";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE = "resilience.master.addressListResponse";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE = "resilience.master.addressList.forced";
    public static final String RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.missedMessages";
    public static final String RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE = "resilience.master.missedMessagesWrongNode";
    public static final String RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.askForMissedMessages";
    public static final String NODE_DOWN_NOTIFICATION_MESSAGE_TYPE = "resilience.master.nodeDownNotifiaction";
    /**
     * Promotion types cover LPP and segment backups, plus the pre-recover and recover pair used
     * for a segment after a handover failure.
     */
    public static final String RESILIENCE_PROMOTER_MESSAGE_TYPE_PREFIX = "resilience.promote";
    public static final String LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE = "resilience.promote.lpp";
    public static final String LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE = "resilience.promote.segment";
    public static final String RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.pre.segmentOnHandoverFailure";
    public static final String RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.segmentOnHandoverFailure";
    public static final String IS_SEGMENT_MASTER_MESSAGE_TYPE = "resilience.master.isMaster";
    public static final String IS_SEGMENT_MASTER_RESPONSE_TYPE = "resilience.master.isMasterResponse";
    /**
     * Init-message keys for the resilience processor. The class is written as a
     * class-loading-prefixed name and the mode with toString.
     */
    public static final String RESILIENCE_CLASS_PROPERTY = "resilience.class";
    public static final String RESILIENCE_REPLICATION_MODE_PROPERTY = "resilience.replicationMode";
    /**
     * node holds the answering node in is-master replies. nodeMaster holds the old master in
     * promote and discard messages. requester and from hold the two ids of a missed-messages
     * request.
     */
    public static final String NODE_PROPERTY = "node";
    public static final String MASTER_NODE_PROPERTY = "nodeMaster";
    public static final String REQUESTER_ID_PROPERTY = "requester";
    public static final String FROM_ID_PROPERTY = "from";
    /**
     * masterId holds an LPP SourceId in the init, master-changed and promote messages, but a
     * NodeId in the backup-address-list response.
     */
    public static final String MASTER_ID_PROPERTY = "masterId";
    public static final String IS_MASTER_PROPERTY = "isMaster";
    /**
     * Every LPP init variant here sets this key to a processor class name resolved through the
     * inherited class-loading context.
     */
    public static final String LPP_MASTER_PROCESSOR_CLASS_PROPERTY = "lppMasterProcessorClass";
    /**
     * downNode carries the failed node in the node-down notice. sinceSeqNum carries the sequence
     * number given to a missed-messages request.
     */
    public static final String DOWN_NODE_PROPERTY = "downNode";
    public static final String SINCE_SEQ_NUM_PROPERTY = "sinceSeqNum";
    /**
     * correlationId and nodeId are headers. They pair replicate acks, backup-list changes and
     * is-master queries with their replies.
     */
    public static final String CORRELATION_ID_HEADER = "correlationId";
    public static final String NODE_ID_HEADER = "nodeId";
    /**
     * result holds a boolean written as true or false. The manager and monitor addresses appear
     * only in the external LPP init.
     */
    public static final String RESULT_PROPERTY = "result";
    public static final String MANAGER_ADDRESS_PROPERTY = "managerAddress";
    public static final String MONITOR_ADDRESS_PROPERTY = "monitorAddress";
    
    /**
     * Starts the handover of one segment from mOld to mNew. The handover uid property is the
     * transition id's string, so the handover and its transition share one id. The assert only
     * works with assertions enabled; without them, a null id throws NullPointerException when
     * getTransitionIdAsString is called.
     */
    public Message newMediationSegmentHandoverBegin(TransitionId transitionId, String segment, NodeId mOld, NodeId mNew) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew))
        );
    }
    
    /**
     * Payload of the handover state message. It bundles the transfer uid, the source and
     * destination mediators, the segment, the upstream routers, the segment's own state, and
     * optional resilience and metric states. Default serialization writes every field, so each
     * object stored here must be Serializable at run time for the record to serialize.
     */
    public static class StateTransferRecord implements Serializable {
        private static final long serialVersionUID = 1650260386293103819L;
        private final String transferUid;
        private final Serializable state;
        private final String segment;
        private final NodeId destinationNode;
        private final NodeId sourceNode;
        private final Collection<NodeId> upstreamRouters;
        private final ResilienceHandoverState resilienceState;
        private final MetricHandoverState metricState;
        
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination, String segment, Collection<NodeId> upstreamRouters, Serializable state, MetricHandoverState metricState) {
            // Prepare-for-accepting form: keeps the upstream routers and leaves the resilience
            // state null.
            this(transferUid, source, destination, segment, upstreamRouters, state, (ResilienceHandoverState) null, metricState);
        }
        
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination, String segment, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState) {
            // State form: no upstream routers, given as an empty set.
            this(transferUid, source, destination, segment, Collections.<NodeId>emptySet(), state, resilienceState, metricState);
        }
        
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination, String segment, Collection<NodeId> upstreamRouters, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState) {
            this.transferUid = transferUid;
            this.sourceNode = source;
            this.destinationNode = destination;
            this.segment = segment;
            // Stores the collection exactly as CollectionsUtils.unmodifiableCopy returns it, and
            // getUpstreamRouters returns that same object.
            this.upstreamRouters = CollectionsUtils.unmodifiableCopy(upstreamRouters);
            this.state = state;
            this.resilienceState = resilienceState;
            this.metricState = metricState;
        }
        
        public String getId() {
            return transferUid;
        }
        
        public String getSegment() {
            return segment;
        }
        
        public Serializable getState() {
            return state;
        }
        
        /**
         * Null for records built through the prepare-for-accepting constructor.
         */
        public ResilienceHandoverState getResilienceState() {
            return resilienceState;
        }
        
        public MetricHandoverState getMetricState() {
            return metricState;
        }
        
        public NodeId getDestinationNode() {
            return destinationNode;
        }
        
        public NodeId getSourceNode() {
            return sourceNode;
        }
        
        public Collection<NodeId> getUpstreamRouters() {
            return upstreamRouters;
        }
    }
    
    /**
     * The state message and the prepare message below share one type; only the record's contents
     * tell them apart. This one carries resilience state and no upstream routers, while the
     * prepare one carries upstream routers and a null resilience state. Both use the transition id
     * string as the transfer uid.
     */
    public Message newMediationSegmentHandoverState(TransitionId transitionId, NodeId oldM, NodeId newM, String segment, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithPayload(MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE, transitionId,
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, segment, state, resilienceState, metricState)
        );
    }
    
    public Message newMediationSegmentHandoverPrepareForAcceptingSegment(TransitionId transitionId, NodeId oldM, NodeId newM, String segment, Collection<NodeId> upstreamRouters, Serializable state, MetricHandoverState metricState) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithPayload(MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE, transitionId,
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, segment, upstreamRouters, state, metricState)
        );
    }
    
    /**
     * Reports that one upstream router has finished its part of the handover. Besides the
     * properties, it sets the segment header, so getTagOfMessage returns the segment for this
     * message. The handover id is passed in separately rather than taken from the transition id.
     */
    public Message newMediationSegmentHandoverCompleteForUpstreamRouter(TransitionId transitionId, String handoverId, String segment, NodeId upstreamRouter) {
        assert transitionId != null;
        Message msg = newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER, transitionId, 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter))
        );
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }
    
    /**
     * Tells the mediator router mRouter about the move from mOld to mNew. As in the begin message,
     * its uid is the transition id string.
     */
    public Message newMediationSegmentHandoverUpdateRouter(TransitionId transitionId, NodeId mRouter, String segment, NodeId mOld, NodeId mNew) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(mRouter)), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew))
        );
    }
    
    /**
     * Last-from-old and first-from-new carry the same two properties and differ only in type, so
     * the type alone tells which mediator's marker arrived.
     */
    public Message newMediationSegmentHandoverDownstreamLastFromOld(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_LAST_FROM_OLD_M_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment)
        );
    }

    public Message newMediationSegmentHandoverDownstreamFirstFromNew(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_FIRST_FROM_NEW_M_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment)
        );
    }
    
    /**
     * Downstream completion reported by one LPP, whose address goes under handover.lpp. The uid is
     * again the transition id string.
     */
    public Message newMediationSegmentHandoverDownstreamComplete(TransitionId transitionId, String segment, NodeId lppReporting) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppReporting))
        );
    }
    
    /**
     * Cross-stream completion carries only uid and segment. The at-old and at-new variants add the
     * reporting mediator under the m.old or m.new key and take an explicit handover id.
     */
    public Message newMediationSegmentHandoverCrossStreamComplete(TransitionId transitionId, String segment) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment)
        );
    }

    public Message newMediationSegmentHandoverCrossStreamCompleteAtOld(TransitionId transitionId, String handoverId, String segment, NodeId mOld) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld))
        );
    }
    
    public Message newMediationSegmentHandoverCrossStreamCompleteAtNew(TransitionId transitionId, String handoverId, String segment, NodeId mNew) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew))
        );
    }

    /**
     * The aborted message names both the recovery handover's uid and the failed one's, under
     * different keys. The five-argument overload adds the mediator under the m.new key.
     */
    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId, String failedHandoverId, String segment) {
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                StringKeyValuePair.pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment)
        );
    }

    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId, String failedHandoverId, String segment, NodeId mediator) {
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                StringKeyValuePair.pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                StringKeyValuePair.pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator))
        );
    }

    // ************ routing handover on failure of router **************
    
    public Message newRouterSwitchoverOnOldRouterFailureMessage(TransitionId transitionId, String newRouteId, NodeId oldRouter, NodeId newRouter) {
        // Failure-driven switchover with the same three properties as the initiate message (route
        // id, old router address, new router address) but its own type.
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE, transitionId, 
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId),
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)), 
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter))
        );
    }

    /**
     * Recovery switchover names only the new router and the recovery route id.
     */
    public Message newRouterSwitchoverRecoveryMessage(TransitionId transitionId, String recoveryRouteId, NodeId newRouter) {
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE, transitionId, 
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, recoveryRouteId),
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter))
        );
    }

    public Message newRouterSwitchoverAbortedMessage(TransitionId transitionId, String recoveryRouteId, String failedRouteId) {
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE, transitionId, 
                   StringKeyValuePair.pair(FAILED_ROUTE_ID_PROPERTY, failedRouteId),
                   StringKeyValuePair.pair(ROUTE_ID_PROPERTY, recoveryRouteId)
        );
    }

    public Message newRouterSwitchoverInitiateMessage(TransitionId transitionId, String newRouteId, NodeId oldRouter, NodeId newRouter) {
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE, transitionId, 
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId),
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)), 
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter))
        );
    }

    /**
     * Goodbye, hello, last-via-old and first-via-new carry only the route id and are built as
     * dataplane messages, unlike the initiate and downstream messages.
     */
    public Message newRouterSwitchoverGoodbyeRouterMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE, transitionId,
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId)
        );
    }

    public Message newRouterSwitchoverHelloRouterMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE, transitionId,
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId)
        );
    }

    public Message newRouterSwitchoverLastViaOldMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE, transitionId,
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId)
        );
    }

    public Message newRouterSwitchoverFirstViaNewMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE, transitionId,
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId)
        );
    }

    public Message newRouterSwitchoverDownstreamUnstableMessage(TransitionId transitionId, String newRouteId, Collection<NodeId> downstreamAddresses) {
        // Duplicates are dropped through a HashSet before conversion, so [A, B, A] yields one
        // downstreamAddress property each for A and B. Their order follows the HashSet, not the
        // caller's list. An empty collection leaves only the routeId property.
        Collection<NodeId> uniqueDownstreamAddresses = new HashSet<NodeId>(downstreamAddresses);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(ROUTE_ID_PROPERTY, newRouteId);
        for (NodeId downstreamAddress : uniqueDownstreamAddresses) {
            String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamAddress);
            properties.add(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString);
        }
        
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE, transitionId, properties);
    }

    public Message newRouterSwitchoverDownstreamStableMessage(TransitionId transitionId, String newRouteId, NodeId address) {
        // The stable message names one downstream address, converted once before the message is
        // built.
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE, transitionId,
                    StringKeyValuePair.pair(ROUTE_ID_PROPERTY, newRouteId),
                    StringKeyValuePair.pair(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString)
        );
    }
    
    /**
     * Describe payload for a mediator, typed M. All collections are stored as passed, without
     * copying, so the payload carries whatever they hold when it is serialized, and serializes
     * only if they are Serializable.
     */
    public static class MediatorDescription extends NodeDescription { 
        private static final long serialVersionUID = 6346421394828286128L;

        public final NodeId router;
        public final Collection<String> segments;
        public final Collection<String> segmentsDeparting;
        public final Collection<String> segmentsArriving;
        public final Collection<String> routesBuffered;

        public final ResilienceDescription resilienceDescription;
        
        public MediatorDescription(NodeId node, NodeId router, Collection<String> segments, Collection<String> segmentsDeparting, Collection<String> segmentsArriving, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.M);
            this.segments = segments;
            this.router = router;
            this.segmentsDeparting = segmentsDeparting;
            this.segmentsArriving = segmentsArriving;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }
    
    /**
     * Describe payload for a mediator router, typed MR. It holds the routing table from segment to
     * mediator and, per segment, the uid of an active handover.
     */
    public static class MrDescription extends NodeDescription { 
        private static final long serialVersionUID = 7087021247295510426L;
        
        public final Map<String, NodeId> routingTable;
        public final Map<String, String> activeHandoversBySegment; // TODO Use class that has more than just handover uid?
        
        public MrDescription(NodeId node, Map<String, NodeId> routingTable, Map<String, String> activeHandoversBySegment) {
            super(node, Dmn1NodeType.MR);
            this.routingTable = routingTable;
            this.activeHandoversBySegment = activeHandoversBySegment;
        }
    }
    
    /**
     * Describe payload for a node typed TP, mapping each downstream LPP id to its node.
     */
    public static class TpDescription extends NodeDescription { 
        private static final long serialVersionUID = 2649517541411583295L;
        
        public final Map<SourceId, NodeId> downstreamLpps;
        
        public TpDescription(NodeId node, Map<SourceId, NodeId> downstreamLpps) {
            super(node, Dmn1NodeType.TP);
            this.downstreamLpps = downstreamLpps;
        }
    }

    /**
     * Shared fields of the LPP descriptions. routesBuffered is the only non-final public field in
     * all these description classes, so it can be replaced after construction.
     */
    public static abstract class LppDescription extends NodeDescription { 
        private static final long serialVersionUID = -5912733229294430347L;
        
        public final NodeId router;
        public final Collection<String> activeDownstreamMigrationUids; // TODO Use class that has more than just handover uid?
        public Collection<String> routesBuffered;

        public final ResilienceDescription resilienceDescription;
        
        public LppDescription(NodeId node, Dmn1NodeType nodeType, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, nodeType);
            this.router = router;
            this.activeDownstreamMigrationUids = activeDownstreamMigrationUids;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }

    public static class VanillaLppDescription extends LppDescription { 
        private static final long serialVersionUID = -7679584100927147848L;

        public VanillaLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }
    
    /**
     * Same fields as the vanilla description; only the node type, LPP_BACKUP, differs.
     */
    public static class BackupLppDescription extends LppDescription { 
        private static final long serialVersionUID = -5209987346225649086L;
        
        public BackupLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP_BACKUP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }
    
    /**
     * A hub reports node type LPP, the same as a vanilla LPP, and adds its satellites. Only the
     * concrete class and the satellites field tell the two apart.
     */
    public static class HubLppDescription extends LppDescription { 
        private static final long serialVersionUID = -2823910411565702901L;

        public final Collection<NodeId> satellites;

        public HubLppDescription(NodeId node, NodeId router, Collection<NodeId> satellites, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
            this.satellites = satellites;
        }
    }
    
    /**
     * A satellite is built with empty migration and route sets and ResilienceDescription.NONE, and
     * is typed SATELLITE_BOT.
     */
    public static class SatelliteLppDescription extends LppDescription { 
        private static final long serialVersionUID = 4541197898138769145L;

        public SatelliteLppDescription(NodeId node, NodeId router) {
            super(node, Dmn1NodeType.SATELLITE_BOT, router, Collections.<String>emptySet(), Collections.<String>emptySet(), ResilienceDescription.NONE);
        }
    }
    
    
    public Message newDescribeMesage() {
        return newTypedMessage(DESCRIBE_MESSAGE_TYPE);
    }

    public Message newDescribeResponseMessage(NodeDescription description) {
        return newTypedMessageWithPayload(DESCRIBE_MESSAGE_RESPONSE_TYPE, description);
    }
    
    /**
     * Base of every describe payload: the described node and its type, both final and public.
     */
    public static abstract class NodeDescription implements Serializable { 
        private static final long serialVersionUID = 3076049007293165921L;
        
        public final NodeId node;
        public final Dmn1NodeType type;
        
        public NodeDescription(NodeId node, Dmn1NodeType type) {
            this.node = node;
            this.type = type;
        }
    }
    
    /**
     * Serializable snapshot of a SegmentSummary. Each of the five getter values is read once, at
     * construction, so later changes to the source record are not seen, except through mutable
     * objects a getter returned, such as the tags set.
     */
    private static class SerializableSegmentSummary implements SegmentSummary, Serializable {
        private static final long serialVersionUID = 7085369923779859008L;

        private final String uid;
        private final String name;
        private final Set<String> tags;
        private final String description;
        private final LocationConstraint locationConstraint;
        
        public SerializableSegmentSummary(SegmentSummary record) {
            this.uid = record.getUid();
            this.name = record.getDisplayName();
            this.tags = record.getTags();
            this.description = record.getDescription();
            this.locationConstraint = record.getLocationConstraint();
        }
        
        @Override
        public String getUid() {
            return uid;
        }
        

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Set<String> getTags() {
            return tags;
        }

        @Override
        public LocationConstraint getLocationConstraint() {
            return locationConstraint;
        }
    }

    // ************ resilience **************
    
    public Message newNodeDownNotificationMessage(TransitionId transitionId, NodeId failedNode, Dmn1NodeType nodeType) {
        // Names the failed node and its type. The type is written with name(), which is the enum
        // constant's declared name.
        return newTypedTransitionMessageWithProperties(NODE_DOWN_NOTIFICATION_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(DOWN_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(failedNode)),
                StringKeyValuePair.pair("node.Type", nodeType.name())
        );
    }
    
    
    /**
     * Resilience acks to an LPP are addressed by the destination-address header, and acks to a
     * mediator by the segment header. Both carry the MessageDescriptor as payload.
     */
    public Message newAckToLpp(SourceId destination, MessageDescriptor descriptor) {
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }

    public Message newAckToMediator(String segment, MessageDescriptor descriptor) {
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newReplicateEventMessage(ResilienceEventRecord record) {
       // Attempts follow each other immediately, with no pause. Any exception other than
       // ConcurrentModificationException leaves at once, and a successful build returns from
       // inside the loop.
       final int MAX_NUM_ATTEMPTS = 10;
       int attempts = 0;
       // serializing may hit a concurrent modification of the record; retry a bounded number of times
       while (true) {
           attempts++;
           try {
               Message result = newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE, record);
               return result;
           } catch (ConcurrentModificationException e) {
               // Attempt 1 logs "Problem serializing resilience-record; will retry". Attempt 4
               // inserts " 4 times consecutively" before the suffix. Attempt 10 ends in ";
               // aborting" and then throws.
               String msg = "Problem serializing resilience-record"
                       + (attempts > 1 ? " "+attempts+" times consecutively" : "")
                       + (attempts < MAX_NUM_ATTEMPTS ? "; will retry" : "; aborting");
               LOG.log(Level.INFO, msg, e);
               // Checked after logging, so the tenth failure is both logged and thrown as
               // RuntimeWrappedException, with the last exception as cause.
               if (attempts >= MAX_NUM_ATTEMPTS) {
                   throw new RuntimeWrappedException("Problem serializing resilience-record (" + MAX_NUM_ATTEMPTS + " times consecutively)", e);
               }
           }
       }      
    }

    /**
     * No retry wraps this call, unlike the single-event form, so a ConcurrentModificationException
     * from it reaches the caller directly.
     */
    public Message newReplicateEventBatchMessage(EventBatchRecord<? extends ResilienceEventRecord> record) {
        Message result = newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE, record);
        return result;
    }

    /**
     * Ack for a replicated event. It has no payload, only the correlation id and the acknowledging
     * node's address as headers.
     */
    public Message newReplicateEventAckMessage(String correlationId, NodeId node) {
        Message result = newTypedResilienceMessage(RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(NODE_ID_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(node));
        return result;
    }

    /**
     * Sends a BackupAddressesRecord as a transition resilience payload. The forcing-republish
     * builder below differs only in type. The reply is matched by the correlation id header.
     */
    public Message newChangeBackupAddressListMessage(TransitionId transitionId, BackupAddressesRecord record, String correlationId) {
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE, transitionId, record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }
    
    /**
     * Reply to a backup-list change. It carries the master's NodeId under masterId and the boolean
     * as true or false, and echoes the caller's correlation id as a header.
     */
    public Message newChangeBackupAddressListResponse(String correlationId, NodeId master, boolean result) {
        Message msg = newTypedMessageWithProperties(CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE,
                StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                StringKeyValuePair.pair(RESULT_PROPERTY, Boolean.toString(result))
        );
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }
    
    public Message newChangeBackupAddressListForcingRePublishMessage(TransitionId transitionId, BackupAddressesRecord record, String correlationId) {
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE, transitionId, record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }
    
    /**
     * Asks whether a node masters a segment. It has no properties, only correlation and segment
     * headers; the response echoes both and adds the answering node and the boolean result.
     */
    public Message newIsSegmentMasterMessage(TransitionId transitionId, String segment, String correlationId) {
        Message result = newTypedTransitionMessage(IS_SEGMENT_MASTER_MESSAGE_TYPE, transitionId);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(SEGMENT_HEADER, segment);
        return result;
    }
    
    public Message newIsSegmentMasterResponse(String segment, String correlationId, NodeId node, boolean result) {
        Message msg = newTypedMessageWithProperties(IS_SEGMENT_MASTER_RESPONSE_TYPE, 
                StringKeyValuePair.pair(NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)),
                StringKeyValuePair.pair(RESULT_PROPERTY, Boolean.toString(result))
        );
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }
    
    /**
     * Both promote overloads share one type. This one lists segment names, while the next names
     * the old master node instead, so the properties present tell which form was sent.
     */
    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, Collection<String> segments) {
        Collection<StringKeyValuePair> pairs = new ArrayList<StringKeyValuePair>(segments.size());
        for (String segment : segments) {
            pairs.add(StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment));
        }
        return newTypedTransitionMessageWithProperties(LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE, transitionId, pairs);
    }
    
    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, NodeId oldMaster) {
        return newTypedTransitionMessageWithProperties(LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldMaster))
        );
    }
    
    /**
     * Pre-recover and recover carry the same single segmentName property under two different
     * types.
     */
    public Message newPreRecoverSegmentOnHandoverFailure(TransitionId transitionId, String segment) {
        return newTypedTransitionMessageWithProperties(RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment)
        );
    }
    
    public Message newRecoverSegmentOnHandoverFailure(TransitionId transitionId, String segment) {
        return newTypedTransitionMessageWithProperties(RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, transitionId, 
                    StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment)
        );
    }
    
    /**
     * Segment names come first and the master node is appended last, so the list grows one past
     * its initial size. An empty segment collection leaves only the master property.
     */
    public Message newDiscardSegmentBackupsMessage(TransitionId transitionId, NodeId masterNode, Collection<String> segments) {
        Collection<StringKeyValuePair> pairs = new ArrayList<StringKeyValuePair>(segments.size());
        for (String segment : segments) {
            pairs.add(StringKeyValuePair.pair(SEGMENT_NAME_PROPERTY, segment));
        }
        pairs.add(StringKeyValuePair.pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode)));
        return newTypedTransitionMessageWithProperties(DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE, transitionId, pairs);
    }
    
    /**
     * Names only the master node, with no segment list, unlike newDiscardSegmentBackupsMessage.
     */
    public Message newDiscardBackupsFromMasterMessage(TransitionId transitionId, NodeId masterNode) {
        return newTypedTransitionMessageWithProperties(DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode))
        );
    }
    
    /**
     * The destination id is written twice: as the from property, and as the destination-address
     * header that routes the request to an LPP. The sequence number is converted with JarUrlUtils,
     * like the ids.
     */
    public Message newAskForMissedMessagesFromLpp(SourceId destination, SourceId requester, SequenceNumber sinceSeqNum) {
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE, 
            StringKeyValuePair.pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
            StringKeyValuePair.pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
            StringKeyValuePair.pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum))
        );
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }

    public Message newAskForMissedMessagesFromMediator(SourceId destination, SourceId requester, SequenceNumber sinceSeqNum) {
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE, 
            StringKeyValuePair.pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
            StringKeyValuePair.pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
            StringKeyValuePair.pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum))
        );
        // Same properties as the LPP form, but routing uses the segment header, derived from the
        // destination by SourceId.toSegment.
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(destination));
        return msg;
    }

    /**
     * Missed-message records go to a mediator by segment header and to an LPP by
     * destination-address header, both derived from record.destination.
     */
    public Message newMissedMessagesToMediator(MissedMessagesRecord record) {
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }

    public Message newMissedMessagesToLpp(MissedMessagesRecord record) {
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }

    public Message newMissedMessagesWrongNodeToMediator(SourceId source, SourceId destination, String route) {
        // A wrong-node reply reuses MissedMessagesRecord with SequenceNumber.NONE for both bounds
        // and an empty message list, so only the ids and the route carry information.
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }

    public Message newMissedMessagesWrongNodeToLpp(SourceId source, SourceId destination, String route) {
        // Built the same way as the mediator variant, but addressed by the destination-address
        // header.
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }

    /**
     * Promotes an LPP backup, naming the old master node and the LPP id being taken over.
     */
    public Message newPromoteLppBackupMessage(TransitionId transitionId, NodeId oldMaster, SourceId lppId) {
        return newTypedTransitionMessageWithProperties(LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldMaster)),
                StringKeyValuePair.pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId))
        );
    }
    
    /**
     * Change to a set of backup addresses, given as a full snapshot, an addition or a removal.
     * getNewAddressSet applies it to the current set.
     */
    public static class BackupAddressesRecord implements Serializable {
        private static final long serialVersionUID = -735654418281979772L;

        /**
         * The constructor is private, so outside the enclosing class a record can be made only
         * through the three factories, each of which fixes one mode.
         */
        private enum BackupRecordMode {
            SNAPSHOT, ADDITION, REMOVAL
        }
        
        public static BackupAddressesRecord newSnapshot(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.SNAPSHOT);
        }
        
        public static BackupAddressesRecord newAdditions(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.ADDITION);
        }
        
        public static BackupAddressesRecord newRemoval(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.REMOVAL);
        }
        
        private final Set<NodeId> addresses;
        private final BackupRecordMode mode;
        
        private BackupAddressesRecord(Collection<NodeId> addresses, BackupRecordMode mode) {
            // The LinkedHashSet drops duplicates while keeping first-seen order, so [A, B, A] is
            // stored as {A, B}. Being a new set, it is also unaffected by later changes to the
            // caller's collection.
            this.addresses = new LinkedHashSet<NodeId>(addresses);
            this.mode = mode;
        }
        
        /**
         * Returns a new HashSet on each call, so the caller can change it without touching the
         * record. ADDITION gives the union with checkpointRecipients, REMOVAL the difference, and
         * SNAPSHOT just the stored addresses, ignoring the argument. With current {A, B}: addition
         * {C} gives {A, B, C}, and snapshot {C} gives {C}.
         */
        public Set<NodeId> getNewAddressSet(Collection<NodeId> checkpointRecipients) {
            Set<NodeId> result;
            switch (mode) {
            case ADDITION:
                // Starting from a copy of checkpointRecipients leaves the caller's collection
                // unchanged in both the addition and removal cases.
                result = new HashSet<NodeId>(checkpointRecipients);
                result.addAll(addresses);
                break;
            case REMOVAL:
                result = new HashSet<NodeId>(checkpointRecipients);
                result.removeAll(addresses);
                // Warns when the result size differs from current size minus removed count, that
                // is, when a removed address was absent or the argument held duplicates. Current
                // [A, B, C] minus {B, D} gives {A, C}, size 2 against 3 - 2 = 1, so it warns.
                // Current [A, A, B] minus {B} gives {A}, size 1 against 2, so it also warns. The
                // result is returned either way.
                if (checkpointRecipients.size()-addresses.size() != result.size()) {
                    LOG.warning("Unknown backups when attempting to remove: previous="+checkpointRecipients+"; removed="+addresses+"; new="+result);
                }
                break;
            case SNAPSHOT:
                result = new HashSet<NodeId>(addresses);
                break;
            // Cannot be reached with the three declared modes. A null mode fails before this,
            // since a switch on a null enum throws NullPointerException.
            default:
                throw new IllegalStateException("Unexpected mode: "+mode);
            }

            return result;
        }
        
        /**
         * Looks only at the stored addresses, whatever the mode. An empty addition or removal
         * leaves the set unchanged when applied, while an empty snapshot produces an empty set.
         */
        public boolean isEmpty() {
            return addresses.isEmpty();
        }
        
        @Override
        public String toString() {
            // Prints mode and addresses, for example BackupAddressesRecord(mode=ADDITION,
            // addresses=[A]).
            return "BackupAddressesRecord(mode="+mode+", addresses="+addresses+")";
        }
    }

}
