/*
 * Builds an immutable, serializable identity for mediation messages out of their resilience
 * headers. Factory methods either read headers already on a message or first write them (the
 * annotate methods) and then read them back, so both paths pass through the same constructor
 * checks. Two descriptors are equal when type, source, sequence number and segment match; route
 * and destination are ignored, so stores and replay queues keyed by descriptors match a resent
 * message that carries a different route.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageDescriptor implements Serializable {

    private static final long serialVersionUID = -2388299629085411212L;

    /**
     * Request messages map to REQUEST, response messages to PRIVATE and broadcast messages to
     * BROADCAST, the only type allowed without a destination.
     */
    enum MediationMessageType {
        REQUEST, PRIVATE, BROADCAST
    }

    public static MessageDescriptor fromMediationRequest(Message msg) {
        // The type check runs only with assertions enabled; otherwise a message of another type is
        // read the same way and fails only if a required header is absent.
        assert Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg) : "unexpected type: type=" + Dmn1MessageFactory.INSTANCE.getType(msg) + "; msg=" + msg;
        String source = msg.getHeader("resilience.source");
        String destination = msg.getHeader("resilience.destination");
        String seqNum = msg.getHeader("resilience.seq");
        String route = msg.getHeader("resilience.route");
        String segment = msg.getHeader("MediationSegment");
        // Every header read here must be present, or the constructor throws NullPointerException
        // naming the null values.
        return new MessageDescriptor(MediationMessageType.REQUEST, source, destination, route, seqNum, segment);
    }

    public static MessageDescriptor fromMediationResponse(Message msg) {
        assert Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) || Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg)
            : "unexpected type: type=" + Dmn1MessageFactory.INSTANCE.getType(msg) + "; msg=" + msg;
        // Anything that is not a Response is taken as BROADCAST, so with assertions off another
        // message type also passes without a destination header.
        MediationMessageType type = Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) ? MediationMessageType.PRIVATE : MediationMessageType.BROADCAST;
        String source = msg.getHeader("resilience.source");
        String destination = msg.getHeader("resilience.destination");
        String seqNum = msg.getHeader("resilience.seq");
        String route = msg.getHeader("resilience.route");
        String segment = msg.getHeader("MediationSegment");
        return new MessageDescriptor(type, source, destination, route, seqNum, segment);
    }

    /**
     * Converts in list order and stops at the first message that fails; an empty list gives an
     * empty list.
     */
    public static List<MessageDescriptor> fromMediationResponses(List<Message> msgs) {
        List<MessageDescriptor> result = new ArrayList<MessageDescriptor>();
        for (Message msg : msgs) {
            result.add(fromMediationResponse(msg));
        }
        return result;
    }

    public static List<MessageDescriptor> fromMediationRequests(List<Message> msgs) {
        List<MessageDescriptor> result = new ArrayList<MessageDescriptor>();
        for (Message msg : msgs) {
            result.add(fromMediationRequest(msg));
        }
        return result;
    }

    public static MessageDescriptor fromAck(Message msg) {
        try {
            // The ack payload is expected to rebuild a MessageDescriptor, and the cast fails for
            // any other object.
            return (MessageDescriptor) new PropertiesContext().instantiate(msg.getPayload());
        } catch (Exception e) {
            // Any failure is handed to ExceptionUtils.throwRuntime, and the throw keyword in front
            // lets the compiler see that the method ends here.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * The segment is written as the destination header, and the message must already carry a
     * MediationSegment header or the read-back throws.
     */
    public static MessageDescriptor annotateRequest(Message msg, SourceId source, String segment, SequenceNumber seqNum, String routeId) {
        msg.addHeader("resilience.source", source.getConstructionString());
        msg.addHeader("resilience.destination", segment);
        msg.addHeader("resilience.seq", seqNum.getConstructionString());
        msg.addHeader("resilience.route", routeId);
        return fromMediationRequest(msg);
    }

    /**
     * A null destination is meant for broadcasts; a Response message left with no destination
     * header makes the read-back throw NullPointerException.
     */
    public static MessageDescriptor annotateResponse(Message msg, SourceId source, SourceId destination, SequenceNumber seqNum, String routeId) {
        msg.addHeader("resilience.source", source.getConstructionString());
        if (destination != null) {
            msg.addHeader("resilience.destination", destination.getConstructionString());
        }
        msg.addHeader("resilience.seq", seqNum.getConstructionString());
        msg.addHeader("resilience.route", routeId);
        return fromMediationResponse(msg);
    }

    /**
     * Destination is null only for BROADCAST descriptors.
     */
    public final SourceId source, destination;

    public final String route, segment;

    public final SequenceNumber sequenceNumber;

    public final MediationMessageType type;

    private MessageDescriptor(MediationMessageType type, String source, String destination, String route, String seqNum, String segment) {
        // Example: a PRIVATE descriptor with a null destination throws, and the message lists all
        // six values so the missing one can be seen.
        if (type == null || source == null || (type != MediationMessageType.BROADCAST && destination == null) || route == null || seqNum == null || segment == null) {
            throw new NullPointerException("Must not be null: type=" + type + "; source=" + source + "; destination=" + destination + "; route=" + route + "; seqNum=" + seqNum + "; segment=" + segment);
        }
        this.type = type;
        this.source = new SourceId(source);
        this.destination = (destination != null) ? new SourceId(destination) : null;
        this.route = route;
        // The sequence header is parsed here, so a header that is not a number fails with
        // IllegalArgumentException.
        this.sequenceNumber = new SequenceNumber(seqNum);
        this.segment = segment;
    }

    /**
     * True when the request carries the same type, source, sequence number and segment, whatever
     * its route and destination headers say.
     */
    public boolean matchesRequest(Message msg) {
        return this.equals(MessageDescriptor.fromMediationRequest(msg));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageDescriptor)) {
            return false;
        }
        MessageDescriptor o = (MessageDescriptor) obj;
        return equalsIgnoringRoute(o);
    }

    @Override
    public int hashCode() {
        // Uses only the sequence number and source, both of which equalsIgnoringRoute compares, so
        // equal descriptors always hash alike.
        return sequenceNumber.hashCode() ^ source.hashCode();
    }

    @Override
    public String toString() {
        return "(" + "segment=" + segment + "; " + "type=" + type + "; " + "source=" + source + "; "
            + "destination=" + destination + "; " + "seq=" + sequenceNumber + "; " + "route=" + route + ")";
    }

    public boolean equalsIgnoringRoute(MessageDescriptor o) {
        // Destination is left out as well, so descriptors that differ only in destination or route
        // compare equal.
        return type.equals(o.type) && source.equals(o.source) && sequenceNumber.equals(o.sequenceNumber) && segment.equals(o.segment);
    }

    /**
     * Linear scan using the descriptor's own equality rule; an empty collection gives false.
     */
    public static boolean containsMsgIgnoringRoute(Collection<MessageDescriptor> msgs, MessageDescriptor descriptor) {
        for (MessageDescriptor contender : msgs) {
            if (descriptor.equalsIgnoringRoute(contender)) {
                return true;
            }
        }
        return false;
    }
}
