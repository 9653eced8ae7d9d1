/*
 * Builds every message as a BasicMessage whose type and category are header pairs and whose
 * optional payload is serialised through the class-loading context. All the public factory methods
 * go through the protected helpers into the private newMessage, which also adds the transition
 * headers when a TransitionId is given. Properties payloads are built by copying pairs into a
 * StringKeyValuePairArrayList, so a receiver reads them back as properties. Composite messages
 * work differently: the inner messages are written in the comms wire format one after another, and
 * are read back until the reader returns no further message. The inspection methods only read
 * headers, so they work on a message from any sender.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.control.provisioning.ProvisioningConstants;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds and inspects the typed messages exchanged between nodes and the control plane.
 * <p>
 * Each message carries its type in the {@link #TYPE_HEADER} header, and a category in the
 * {@link #CATEGORY_HEADER} header (control, dataplane or resilience) by which a {@link BasicNode}
 * picks the thread that processes it. Messages belonging to a transition also carry the
 * "transitionId" header (and "supersededTransitionId" when the transition supersedes another).
 * Properties payloads are a serialised {@link StringKeyValuePairArrayList}, read back with
 * {@link com.soltator.monterey.node.api.PropertiesContext#instantiateProperties(StreamSource)}.
 */
public class BasicControlMessageFactory {

    /**
     * Shared instance used by the static NodeQueue helper and by BasicNode. The factory has no
     * instance fields, so one instance can be shared between threads without locking. Subclasses
     * add their own message types through the protected helpers.
     */
    public static final BasicControlMessageFactory INSTANCE = new BasicControlMessageFactory();

    /** resolved from the node properties, key "control.address.Manager" */
    public static final NodeId MANAGER_RAW_NODEID = new PropertiesDefinedLocationNodeId(ProvisioningConstants.MANAGER_ADDRESS_PROPERTY);

    /** resolved from the node properties, key "control.address.Monitor" */
    public static final NodeId MONITOR_RAW_NODEID = new PropertiesDefinedLocationNodeId(ProvisioningConstants.MONITOR_ADDRESS_PROPERTY);

    /**
     * Header names are plain strings compared exactly, including case, so every sender and
     * receiver must use these very strings.
     */
    public static final String TYPE_HEADER = "Monterey-Messagename";
    public static final String CATEGORY_HEADER = "Monterey-Messagecategory";
    public static final String TRANSITION_ID_HEADER = "transitionId";
    public static final String SUPERSEDED_TRANSITION_ID_HEADER = "supersededTransitionId";
    public static final String CORRELATION_ID_HEADER = "correlationId";
    /** address (construction string of the requesting node's id) to which a response is sent */
    public static final String REPLY_ADDRESS_HEADER = "replyAddress";
    /**
     * A message carrying requestReceiptId is answered with a receipt whose responseReceiptId
     * header holds the same value, which is how the requester matches the two.
     */
    public static final String REQUEST_RECEIPT_ID_HEADER = "requestReceiptId";
    public static final String RESPONSE_RECEIPT_ID_HEADER = "responseReceiptId";
    /**
     * Set only by newAppMonitorMessage, to the construction string of the sending node.
     */
    public static final String SOURCE_ADDRESS_HEADER = "SourceAddress";

    /**
     * At the receiving BasicNode, control goes to the main worker at high priority and resilience
     * to the replication worker. Any other value, including dataplane, is queued on the main
     * worker at medium priority.
     */
    public static final String CATEGORY_CONTROL = "control";
    public static final String CATEGORY_DATAPLANE = "dataplane";
    public static final String CATEGORY_RESILIENCE = "resilience";

    /**
     * Types are only ever compared as whole strings, through isType or equals on getType, so the
     * upper-case names and the dotted names are handled alike.
     */
    public static final String ERROR_TYPE = "ERROR";
    public static final String WORKRATE_REPORT_TYPE = "WORKRATE_REPORT";
    public static final String MACHINE_LOAD_TYPE = "MACHINE_LOAD";
    public static final String MARKS_AND_RTT_REPORT_TYPE = "MARKS_AND_RTT_REPORT";
    public static final String NODE_ONLINE_TYPE = "NODE_ONLINE";
    public static final String NODE_OFFLINE_TYPE = "NODE_OFFLINE";
    public static final String DELIVERY_RECEIPT_TYPE = "DELIVERY_RECEIPT";
    public static final String DELIVERY_RECEIPT_ERROR_TYPE = "DELIVERY_RECEIPT_ERROR";
    public static final String HEALTH_CHECK_TYPE = "HEALTH_CHECK";
    public static final String HEALTH_CHECK_RESPONSE_TYPE = "HEALTH_CHECK_RESPONSE";
    public static final String REVERT_TYPE = "REVERT";
    public static final String ADD_PROCESSOR_TYPE = "ADD_PROCESSOR";
    public static final String COMPOSITE_TYPE = "COMPOSITE";
    public static final String APP_MONITOR_TYPE = "cloudsoft.monterey.appmonitor";
    public static final String USER_ONLINE_TYPE = "cloudsoft.monterey.user.online";
    public static final String BUNDLE_UPDATE_TYPE = "cloudsoft.monterey.bundle.update";
    public static final String BUNDLE_UNINSTALL_TYPE = "cloudsoft.monterey.bundle.uninstall";

    /** property of the add-processor message: the prefixed class name of the processor to add */
    public static final String PROCESSOR_CLASS_PROPERTY = "processorClass";

    /** node property names copied into the NODE_ONLINE payload */
    public static final String NODE_ADDRESS_PROPERTY = "node.Address";

    /** placeholder for messages that belong to no transition */
    public static final TransitionId NULL_TRANSITION_ID = new TransitionId("null");

    /**
     * Identifies a transition of the network (e.g. a handover); optionally records the transition
     * it supersedes. Equality and hash use the id alone.
     */
    public static class TransitionId implements Serializable {
        private static final long serialVersionUID = 2917474734412286785L;

        /**
         * Only id takes part in equals and hashCode. supersededId is carried along so that
         * newMessage can add the superseded header, so two ids that differ only in what they
         * supersede are equal.
         */
        private final String id;
        private final String supersededId;

        public TransitionId(String id) {
            this(id, null);
        }

        /**
         * @param id the id of this transition
         * @param superseded the transition that this one supersedes, or null
         */
        public TransitionId(TransitionId id, @Nullable TransitionId superseded) {
            // Only the bare id strings are copied, so a superseded id already recorded inside
            // either argument is dropped and the result records at most one superseded transition.
            this(id.getTransitionIdAsString(), (superseded != null) ? superseded.getTransitionIdAsString() : null);
        }

        private TransitionId(String id, String supersededId) {
            // A null id is rejected so that equals, hashCode and toString never meet null. A null
            // supersededId is allowed and means nothing is superseded.
            if (id == null) throw new NullPointerException("transition id must not be null");
            this.id = id;
            this.supersededId = supersededId;
        }

        public String getTransitionIdAsString() {
            return id;
        }

        /** the id of the transition superseded by this one, or null */
        public @Nullable String getSupersededTransitionIdAsString() {
            return supersededId;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof TransitionId) && id.equals(((TransitionId) obj).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            // Returns the bare id, so a TransitionId prints in logs exactly as its header value.
            return id;
        }
    }

    /**
     * An error reported by a node (or recorded by the control plane).
     */
    public static class ErrorReport implements Serializable {
        private static final long serialVersionUID = -5412305930911375082L;

        /** the node where the error happened; null if not known */
        public final NodeId nodeAddress;
        public final String summary;
        public final Throwable error;

        /**
         * Leaves nodeAddress null, which toString then prints as "null".
         */
        public ErrorReport(String summary, Throwable error) {
            this(null, summary, error);
        }

        public ErrorReport(NodeId nodeAddress, String summary, Throwable error) {
            this.nodeAddress = nodeAddress;
            this.summary = summary;
            this.error = error;
        }

        @Override
        public String toString() {
            // For example, node n with summary "x" and no error prints as ErrorReport[n: x]; with
            // an error, "; " and the error's toString come after the summary.
            return "ErrorReport[" + nodeAddress + ": " + summary + (error != null ? "; " + error : "") + "]";
        }
    }

    /**
     * Monitoring of the length of a node's incoming queue.
     */
    public static class NodeQueue {
        /**
         * The config message travels from the control plane to a node. The node sends the event
         * type back to the manager, with severity, node address and text properties.
         */
        public static final String MONITORING_CONFIG_TYPE = "NODE_QUEUE_MONITORING_CONFIG";
        public static final String EVENT_TYPE = "node.queue.event";

        /**
         * Property keys of the config message. The node parses the values back with
         * Long.parseLong, Integer.parseInt and Boolean.parseBoolean.
         */
        public static final String PERIOD_PROPERTY = "periodMillis";
        public static final String WARNING_LEVEL_PROPERTY = "spikeWarningLevel";
        public static final String ERROR_LEVEL_PROPERTY = "spikeErrorLevel";
        public static final String CLEARED_LEVEL_PROPERTY = "spikeClearedLevel";
        public static final String DROP_ON_ERROR_PROPERTY = "dropOnSpikeError";

        public static final String SEVERITY_PROPERTY = "severity";
        public static final String TEXT_PROPERTY = "text";

        /**
         * Tells a node to check its incoming queue every periodMillis, to report when its length
         * reaches the warning or error level and when it falls back to the cleared level, and
         * (if dropOnSpikeError) to drop dataplane messages from reaching the error level until
         * the cleared level.
         */
        public static Message newMonitoringControlMessage(long periodMillis, int spikeWarningLevel, int spikeErrorLevel,
                int spikeClearedLevel, boolean dropOnSpikeError) {
            // Each value becomes its decimal string through "" + value, so periodMillis 5000 is
            // sent as "5000" and dropOnSpikeError as "true" or "false". The levels are passed
            // through as given, so keeping them in order is up to the caller.
            return INSTANCE.newTypedControlMessageWithProperties(MONITORING_CONFIG_TYPE,
                    StringKeyValuePair.pair(PERIOD_PROPERTY, "" + periodMillis),
                    StringKeyValuePair.pair(WARNING_LEVEL_PROPERTY, "" + spikeWarningLevel),
                    StringKeyValuePair.pair(ERROR_LEVEL_PROPERTY, "" + spikeErrorLevel),
                    StringKeyValuePair.pair(CLEARED_LEVEL_PROPERTY, "" + spikeClearedLevel),
                    StringKeyValuePair.pair(DROP_ON_ERROR_PROPERTY, "" + dropOnSpikeError));
        }
    }

    /**
     * Protected, so an instance is only created here for INSTANCE or by a subclass.
     */
    protected BasicControlMessageFactory() {
    }

    // ************ inspection *******************

    /** the type of the message; null if it has none */
    public @Nullable String getType(Message msg) {
        // Returns the header lookup as it is, so a message from a sender that set no type gives
        // null.
        return msg.getHeader(TYPE_HEADER);
    }

    public boolean isType(String type, Message msg) {
        // Calls equals on the argument rather than on the header, so a message without a type
        // simply gives false.
        return type.equals(getType(msg));
    }

    /** the category (control, dataplane or resilience) of the message; null if it has none */
    public @Nullable String getCategory(Message msg) {
        return msg.getHeader(CATEGORY_HEADER);
    }

    // ************ messages for the control plane *******************

    public Message newErrorMessage(NodeId node, String summary, Throwable error) {
        // The node id, summary and throwable travel together as one ErrorReport payload,
        // serialised like any other payload.
        return newTypedControlMessageWithPayload(ERROR_TYPE, new ErrorReport(node, summary, error));
    }

    public Message newMarksAndRttReportMessage(MarksAndRttReport report) {
        return newTypedControlMessageWithPayload(MARKS_AND_RTT_REPORT_TYPE, report);
    }

    public Message newMachineLoadMessage(MachineLoadReport report) {
        return newTypedControlMessageWithPayload(MACHINE_LOAD_TYPE, report);
    }

    public Message newNodeWorkrateMessage(WorkrateReport report) {
        return newTypedControlMessageWithPayload(WORKRATE_REPORT_TYPE, report);
    }

    /**
     * Announces a node; the properties are "node.Address" (construction string of the node id)
     * and the creation uid, machine, location and account of the node, where known.
     */
    public Message newNodeOnlineMessage(NodeId node, String creationUid, String machine, String location, String account) {
        StringKeyValuePairArrayList props = new StringKeyValuePairArrayList();
        // The node id is sent as its construction string so the receiver can rebuild it. Optional
        // values that are null are left out altogether rather than sent empty.
        props.add(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node));
        if (creationUid != null) props.add(ProvisioningConstants.NODE_CREATION_UID_PROPERTY, creationUid);
        if (machine != null) props.add(ProvisioningConstants.MACHINE_PROPERTY, machine);
        if (location != null) props.add(ProvisioningConstants.NODE_LOCATION_PROPERTY, location);
        if (account != null) props.add(ProvisioningConstants.NODE_ACCOUNT_PROPERTY, account);
        return newTypedControlMessageWithProperties(NODE_ONLINE_TYPE, props);
    }

    public Message newNodeOfflineMessage(NodeId node) {
        return newTypedControlMessageWithProperties(NODE_OFFLINE_TYPE,
                StringKeyValuePair.pair(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    /** tells the requester that the message with the given receipt id has been processed */
    public Message newDeliveryReceipt(String receiptId) {
        Message result = newTypedControlMessage(DELIVERY_RECEIPT_TYPE);
        // The receipt id travels in a header, so a successful receipt carries no payload at all.
        result.addHeader(RESPONSE_RECEIPT_ID_HEADER, receiptId);
        return result;
    }

    /** tells the requester that processing the message with the given receipt id failed */
    public Message newDeliveryReceiptError(String receiptId, Throwable error) {
        // The throwable itself is the payload; BasicNode passes it through
        // SerializableThrowableSurrogate.makeSerializable before calling this.
        Message result = newTypedControlMessageWithPayload(DELIVERY_RECEIPT_ERROR_TYPE, error);
        result.addHeader(RESPONSE_RECEIPT_ID_HEADER, receiptId);
        return result;
    }

    public Message newNodeQueueEvent(NodeId node, String severity, String text) {
        // Properties are added in the order severity, node address, text, all as plain strings.
        return newTypedControlMessageWithProperties(NodeQueue.EVENT_TYPE,
                StringKeyValuePair.pair(NodeQueue.SEVERITY_PROPERTY, severity),
                StringKeyValuePair.pair(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)),
                StringKeyValuePair.pair(NodeQueue.TEXT_PROPERTY, text));
    }

    /**
     * A payload (not a message) for {@link #newAppMonitorMessage(Object, NodeId)}, telling the
     * control plane that a user is online.
     */
    public Serializable newUserOnlinePayload(String userId, boolean isBot) {
        // The MessageType entry puts the user-online type inside the payload, because the
        // enclosing app-monitor message carries only the app-monitor type in its header. isBot is
        // written as "true" or "false".
        return new StringKeyValuePairArrayList(
                StringKeyValuePair.pair("MessageType", USER_ONLINE_TYPE),
                StringKeyValuePair.pair("userId", userId),
                StringKeyValuePair.pair("isBot", "" + isBot));
    }

    /** application data for the control plane, from the given node */
    public Message newAppMonitorMessage(Object data, NodeId source) {
        // Built directly instead of through newMessage, because the data is serialised
        // unconditionally and the source header has to be added.
        Message result = new BasicMessage(getClassLoadingContext().serialize(data),
                StringKeyValuePair.pair(TYPE_HEADER, APP_MONITOR_TYPE),
                StringKeyValuePair.pair(CATEGORY_HEADER, CATEGORY_CONTROL));
        result.addHeader(SOURCE_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(source));
        return result;
    }

    // ************ messages for nodes *******************

    /**
     * Asks a node to answer with a HEALTH_CHECK_RESPONSE carrying the same correlation id.
     */
    public Message newHealthCheckMessage(String correlationId) {
        Message result = newTypedControlMessage(HEALTH_CHECK_TYPE);
        // The node copies this header unchanged into its HEALTH_CHECK_RESPONSE, so the requester
        // matches responses by this header alone.
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        return result;
    }

    public Message newHealthCheckResponse(String correlationId) {
        Message result = newTypedControlMessage(HEALTH_CHECK_RESPONSE_TYPE);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        return result;
    }

    /**
     * Installs the given bundles (symbolic name to URL) at a node, fetching them with the given
     * credentials.
     */
    public Message newBundleUpdateMessage(Map<String, URL> bundleUrls, String username, String password) {
        // Each bundle adds a symbolicName entry followed by its url entry, so the pairs are
        // matched by position. For example, {a -> u1, b -> u2} gives symbolicName=a, url=u1,
        // symbolicName=b, url=u2, in the map's iteration order. Keys repeat, which is why the
        // payload is a list of pairs and not a map.
        StringKeyValuePairArrayList props = new StringKeyValuePairArrayList();
        for (Map.Entry<String, URL> entry : bundleUrls.entrySet()) {
            props.add(BUNDLE_UPDATE_TYPE + ".symbolicName", entry.getKey());
            props.add(BUNDLE_UPDATE_TYPE + ".url", entry.getValue().toString());
        }
        // Credentials are added only when non-null. An empty map with no credentials still
        // produces an empty properties payload, not a missing one.
        if (username != null) props.add(BUNDLE_UPDATE_TYPE + ".username", username);
        if (password != null) props.add(BUNDLE_UPDATE_TYPE + ".password", password);
        return newTypedControlMessageWithProperties(BUNDLE_UPDATE_TYPE, props);
    }

    public Message newBundleUninstallMessage() {
        return newTypedControlMessage(BUNDLE_UNINSTALL_TYPE);
    }

    /** tells a node to drop the processors added since it started, becoming a spare again */
    public Message newRevertMessage(TransitionId transitionId) {
        return newTypedTransitionMessage(REVERT_TYPE, transitionId);
    }

    /** tells a node to instantiate the given processor class (no-arg constructor) and add it */
    public Message newAddProcessorMessage(TransitionId transitionId, Class<? extends MessageProcessor> clazz) {
        // The class is named by the class-loading context's prefixed name, which the receiving
        // node passes to its properties' loadClass.
        return newTypedTransitionMessageWithProperties(ADD_PROCESSOR_TYPE, transitionId,
                StringKeyValuePair.pair(PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(clazz)));
    }

    /**
     * Batches messages into one; the receiving node processes each of them, in order. The
     * messages are written in the comms wire format, so their headers and payloads are kept.
     */
    public Message newCompositeMessage(List<Message> messages) {
        // Inner messages are written in list order through one serialiser into one buffer. The
        // composite's own category is dataplane whatever the inner categories are, because
        // BasicNode unpacks a composite before it looks at categories and then routes each inner
        // message by its own category.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
        try {
            for (Message message : messages) {
                serialisation.writeMessage(message, out);
            }
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Error writing composite message", e);
        }
        return new BasicMessage(new StreamSource.ArrayBasedStreamSource(out.toByteArray()),
                StringKeyValuePair.pair(TYPE_HEADER, COMPOSITE_TYPE),
                StringKeyValuePair.pair(CATEGORY_HEADER, CATEGORY_DATAPLANE));
    }

    /** the messages batched in a composite message, in order */
    public List<Message> getCompositeContents(Message composite) {
        List<Message> result = new ArrayList<Message>();
        StreamSource payload = composite.getPayload();
        // A composite without a payload yields an empty list rather than an error.
        if (payload == null) return result;
        BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
        try {
            InputStream in = payload.getAsNewStream();
            while (true) {
                // Reads messages back to back from a single stream and stops at the first null
                // from readMessage, so the result keeps the order they were written in.
                Message message = serialisation.readMessage(in, null);
                if (message == null) break;
                result.add(message);
            }
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Error reading composite message", e);
        }
        return result;
    }

    // ************ helpers for subclasses *******************

    protected ClassLoadingContext getClassLoadingContext() {
        // Subclasses may override this to use another context. Every payload serialised here and
        // the add-processor class name go through it, but the node-id strings go through
        // JarUrlUtils instead.
        return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }

    /**
     * The helpers differ only in the category they stamp and in whether a transition id or a
     * payload is given. Plain typed ones are dataplane, Control ones are control, and Transition
     * ones are control unless their name says Dataplane or Resilience.
     */
    protected Message newTypedMessage(String type) {
        return newMessage(type, CATEGORY_DATAPLANE, null, null);
    }

    protected Message newTypedMessageWithProperties(String type, StringKeyValuePair... properties) {
        return newMessage(type, CATEGORY_DATAPLANE, null, toPayload(properties));
    }

    protected Message newTypedMessageWithPayload(String type, Serializable payload) {
        return newMessage(type, CATEGORY_DATAPLANE, null, payload);
    }

    protected Message newTypedControlMessage(String type) {
        return newMessage(type, CATEGORY_CONTROL, null, null);
    }

    protected Message newTypedControlMessageWithProperties(String type, StringKeyValuePair... properties) {
        return newMessage(type, CATEGORY_CONTROL, null, toPayload(properties));
    }

    protected Message newTypedControlMessageWithProperties(String type, Collection<? extends KeyValuePair<String, String>> properties) {
        return newMessage(type, CATEGORY_CONTROL, null, toPayload(properties));
    }

    protected Message newTypedControlMessageWithPayload(String type, Serializable payload) {
        return newMessage(type, CATEGORY_CONTROL, null, payload);
    }

    protected Message newTypedResilienceMessage(String type) {
        return newMessage(type, CATEGORY_RESILIENCE, null, null);
    }

    protected Message newTypedResilienceMessageWithPayload(String type, Serializable payload) {
        return newMessage(type, CATEGORY_RESILIENCE, null, payload);
    }

    protected Message newTypedTransitionMessage(String type, TransitionId transitionId) {
        return newMessage(type, CATEGORY_CONTROL, transitionId, null);
    }

    protected Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... properties) {
        return newMessage(type, CATEGORY_CONTROL, transitionId, toPayload(properties));
    }

    protected Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId,
            Collection<? extends KeyValuePair<String, String>> properties) {
        return newMessage(type, CATEGORY_CONTROL, transitionId, toPayload(properties));
    }

    protected Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... properties) {
        return newMessage(type, CATEGORY_DATAPLANE, transitionId, toPayload(properties));
    }

    protected Message newTypedTransitionDataplaneMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        return newMessage(type, CATEGORY_DATAPLANE, transitionId, payload);
    }

    protected Message newTypedTransitionResilienceMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        return newMessage(type, CATEGORY_RESILIENCE, transitionId, payload);
    }

    /**
     * Copies the pairs into a fresh list. No pairs gives an empty list, which is still serialised
     * as a payload, unlike a null payload, which gives none.
     */
    private StringKeyValuePairArrayList toPayload(StringKeyValuePair... properties) {
        StringKeyValuePairArrayList result = new StringKeyValuePairArrayList();
        result.addAll(properties);
        return result;
    }

    private StringKeyValuePairArrayList toPayload(Collection<? extends KeyValuePair<String, String>> properties) {
        StringKeyValuePairArrayList result = new StringKeyValuePairArrayList();
        result.addAll(properties);
        return result;
    }

    private Message newMessage(String type, String category, @Nullable TransitionId transitionId, @Nullable Serializable payload) {
        // Only a null payload leaves the message without a payload stream; anything else is
        // serialised now, at construction.
        StreamSource serializedPayload = (payload != null) ? getClassLoadingContext().serialize(payload) : null;
        // Type and category headers are always set, so getType and getCategory return non-null for
        // every message built through here.
        Message result = new BasicMessage(serializedPayload,
                StringKeyValuePair.pair(TYPE_HEADER, type),
                StringKeyValuePair.pair(CATEGORY_HEADER, category));
        // The superseded header is only ever added together with the transition header. BasicNode
        // records the pair on arrival and checks each transition id against what it has recorded.
        if (transitionId != null) {
            result.addHeader(TRANSITION_ID_HEADER, transitionId.getTransitionIdAsString());
            if (transitionId.getSupersededTransitionIdAsString() != null) {
                result.addHeader(SUPERSEDED_TRANSITION_ID_HEADER, transitionId.getSupersededTransitionIdAsString());
            }
        }
        return result;
    }
}
