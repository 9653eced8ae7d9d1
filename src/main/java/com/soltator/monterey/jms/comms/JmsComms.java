/*
 * Adds JMS topic publish-subscribe to a delegate comms that does the direct messaging.
 * addSubscriptions and publish go through getOrConnect, which makes at most one BrokerConnection
 * per address while holding the connections lock. The consumers created there call deliver on the
 * JMS provider's threads; deliver deserialises each BytesMessage and injects it into the delegate.
 * The connections map and the disposed flag are shared state guarded by that lock. After dispose,
 * every call that needs a connection throws IllegalStateException, and removeSubscriptions finds
 * no connections, so it does nothing.
 */
package com.soltator.monterey.jms.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.DelegatingComms;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.util.Loggers;
import com.soltator.util.proc.ThreadStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Pub-sub over JMS topics, layered on an injectable comms that does the direct messaging.
 * <p>
 * Each broker address gets one JMS connection (from the {@link AddressConnectionFactory}), made when
 * the broker is first used. A connection has one session for its topic consumers, so messages from
 * one broker reach the node in the order the broker dispatched them, and one session for
 * publishing. A message received on a subscribed topic is deserialised and injected into the
 * delegate, so the node reads it with nextMessage (or a response filter or unqueued-message consumer
 * claims it), as if the delegate had received it. Sending, the incoming queue and counts are the
 * delegate's.
 */
public class JmsComms extends DelegatingComms implements PubSubCommunications, Communications.InjectableCommunications, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(JmsComms.class);

    /**
     * Called once per broker, the first time getOrConnect sees it.
     */
    private final AddressConnectionFactory connectionFactory;
    /**
     * Used by both publish and deliver, so what one node publishes is read back in the same
     * format.
     */
    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    /**
     * Guarded by its own monitor, together with disposed; insertion order is kept, so dispose
     * closes connections in the order they were made.
     */
    private final Map<Address, BrokerConnection> connections = new LinkedHashMap<Address, BrokerConnection>();
    private boolean disposed = false;

    public JmsComms(InjectableCommunications delegate, AddressConnectionFactory connectionFactory) {
        super(delegate);
        this.connectionFactory = connectionFactory;
    }

    /**
     * Subscribes to each topic at each broker, connecting to brokers not yet used. A topic already
     * subscribed at a broker is left as it is, so repeated calls don't duplicate delivery.
     * 
     * @throws CommsException if a broker can't be reached or refuses the subscription
     */
    @Override
    public void addSubscriptions(Collection<String> topics, Collection<? extends Address> brokers) {
        // Each broker is connected before its topics are subscribed; a failure at one broker
        // leaves the earlier brokers' subscriptions in place.
        for (Address broker : brokers) {
            BrokerConnection connection = getOrConnect(broker);
            for (String topic : topics) {
                connection.subscribe(topic);
            }
        }
    }

    /**
     * Closes the consumers of the given topics at the given brokers. Topics or brokers with no
     * subscription are ignored; the connections stay open for publishing.
     */
    @Override
    public void removeSubscriptions(Collection<String> topics, Collection<? extends Address> brokers) {
        for (Address broker : brokers) {
            BrokerConnection connection;
            // Looks up without connecting, so unsubscribing never opens a connection to a broker
            // that hasn't been used.
            synchronized (connections) {
                connection = connections.get(broker);
            }
            if (connection == null) continue;
            for (String topic : topics) {
                connection.unsubscribe(topic);
            }
        }
    }

    /**
     * Sends the message, serialised as for the socket comms, in a BytesMessage to the topic at the
     * broker.
     * 
     * @throws CommsException if the broker can't be reached or the send fails
     */
    @Override
    public void publish(String topic, Address broker, Message message) {
        // The message is serialised before connecting, so a message that cannot be written never
        // opens a connection.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            serialisation.writeMessage(message, bytes);
        } catch (IOException e) {
            throw new CommsException("Cannot serialise message for topic "+topic+" at JMS broker "+broker+": "+message, e);
        }
        getOrConnect(broker).publish(topic, bytes.toByteArray());
        // Counted only after the send returns; a failed publish throws first and is not counted.
        noteMessageSent();
    }

    @Override
    public void injectMessage(Message message) {
        // Messages injected from outside go straight to the delegate, as deliver does for JMS
        // messages.
        comms.injectMessage(message);
    }

    /**
     * Closes every JMS connection (with its sessions and consumers), then disposes the delegate.
     */
    @Override
    public void dispose() {
        List<BrokerConnection> toClose;
        // The flag is set and the map emptied under the lock, so no getOrConnect can add a
        // connection after this point; the connections are closed outside the lock, so slow closes
        // don't block other callers.
        synchronized (connections) {
            disposed = true;
            toClose = new ArrayList<BrokerConnection>(connections.values());
            connections.clear();
        }
        for (BrokerConnection connection : toClose) {
            connection.close();
        }
        // Closing the connections first stops JMS deliveries before the delegate is disposed.
        super.dispose();
    }

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+getAddress()+"]";
    }

    private BrokerConnection getOrConnect(Address broker) {
        synchronized (connections) {
            // Checked under the same lock that dispose uses, so no new connection is made once
            // disposal has begun.
            if (disposed) throw new IllegalStateException(this+" has been disposed; cannot use JMS broker "+broker);
            BrokerConnection result = connections.get(broker);
            if (result == null) {
                // The connection is made while the lock is held, so two threads using a new broker
                // at the same time still make only one connection.
                result = new BrokerConnection(broker);
                connections.put(broker, result);
            }
            return result;
        }
    }

    /**
     * Runs on the JMS provider's delivery thread; one broker's messages arrive one at a time
     * because all of its consumers share a session.
     */
    private void deliver(Address broker, javax.jms.Message jmsMessage) {
        try {
            if (!(jmsMessage instanceof BytesMessage)) {
                LOG.warning(this+" ignoring message from JMS broker "+broker+" that is not a BytesMessage: "+jmsMessage);
                return;
            }
            BytesMessage bytesMessage = (BytesMessage) jmsMessage;
            // The whole body is read into a byte array sized from its length.
            byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
            bytesMessage.readBytes(bytes);
            Message message = serialisation.readMessage(new ByteArrayInputStream(bytes), null);
            if (LOG.isLoggable(Level.FINEST)) LOG.finest(this+" received from JMS broker "+broker+": "+message);
            // Injecting hands the message to the delegate as if it had arrived there directly.
            comms.injectMessage(message);
        } catch (Exception e) {
            // Thrown from the JMS delivery thread would only reach the provider; logged instead.
            LOG.log(Level.WARNING, this+" failed to deliver message from JMS broker "+broker+": "+e, e);
        }
    }

    /**
     * One broker's connection, its consumer session with a consumer per topic, and its publishing
     * session. Publishing and subscription changes lock separately, so a delivery that publishes
     * doesn't wait on a consumer being closed.
     */
    private class BrokerConnection {
        private final Address broker;
        private final Connection connection;
        /**
         * All topic consumers share this session, and JMS delivers to a session's listeners one at
         * a time.
         */
        private final Session consumerSession;
        /**
         * Kept apart from the consumer session because a JMS session may only be used by one
         * thread at a time, and deliveries run on the consumer session's thread.
         */
        private final Session producerSession;
        /**
         * Created without a destination, so each send names its own topic.
         */
        private final MessageProducer producer;
        /**
         * Keyed by topic and guarded by its own monitor, separate from the producer lock.
         */
        private final Map<String, MessageConsumer> consumers = new LinkedHashMap<String, MessageConsumer>();
        /**
         * One listener for all topics; it only adds the broker before handing the message to
         * deliver.
         */
        private final MessageListener listener = new MessageListener() {
            @Override
            public void onMessage(javax.jms.Message message) {
                deliver(broker, message);
            }
        };

        BrokerConnection(final Address broker) {
            this.broker = broker;
            Connection c = null;
            try {
                c = connectionFactory.getConnectionFactoryForAddress(broker).createConnection();
                // The listener only logs a lost connection.
                c.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void onException(JMSException e) {
                        LOG.warning(JmsComms.this+" lost connection to JMS broker "+broker+": "+e);
                    }
                });
                // Non-transacted with automatic acknowledgement, so each message is acknowledged
                // once its listener returns.
                consumerSession = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producerSession = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = producerSession.createProducer(null);
                // Non-persistent delivery: the broker does not have to store published messages.
                producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                // Listeners get messages only after start(); consumers added later receive
                // straight away.
                c.start();
                connection = c;
                if (LOG.isLoggable(Level.FINE)) LOG.fine(JmsComms.this+" connected to JMS broker "+broker);
            } catch (JMSException e) {
                // Releases a half-built connection; c is still null if createConnection itself
                // threw.
                closeQuietly(c);
                throw new CommsException("Cannot connect to JMS broker "+broker+": "+e.getMessage(), broker, e);
            }
        }

        void subscribe(String topic) {
            synchronized (consumers) {
                // A repeated topic is a no-op, so a topic never has two consumers at the same
                // broker.
                if (consumers.containsKey(topic)) return;
                try {
                    MessageConsumer consumer = consumerSession.createConsumer(consumerSession.createTopic(topic));
                    consumer.setMessageListener(listener);
                    consumers.put(topic, consumer);
                } catch (JMSException e) {
                    throw new CommsException("Cannot subscribe to topic "+topic+" at JMS broker "+broker+": "+e.getMessage(), broker, e);
                }
            }
            if (LOG.isLoggable(Level.FINE)) LOG.fine(JmsComms.this+" subscribed to topic "+topic+" at JMS broker "+broker);
        }

        void unsubscribe(String topic) {
            MessageConsumer consumer;
            synchronized (consumers) {
                // Removed under the lock but closed outside it, so a slow close doesn't hold up
                // subscribe.
                consumer = consumers.remove(topic);
            }
            if (consumer == null) return;
            try {
                // Closing blocks until any listener call in progress for this consumer has
                // returned.
                consumer.close();
                if (LOG.isLoggable(Level.FINE)) LOG.fine(JmsComms.this+" unsubscribed from topic "+topic+" at JMS broker "+broker);
            } catch (JMSException e) {
                // The consumer is already out of the map, so a failed close is only logged.
                LOG.log(Level.WARNING, JmsComms.this+" failed to close subscription to topic "+topic+" at JMS broker "+broker+": "+e, e);
            }
        }

        void publish(String topic, byte[] bytes) {
            // Sends are serialised because the producer session may only be used by one thread at
            // a time.
            synchronized (producer) {
                try {
                    BytesMessage message = producerSession.createBytesMessage();
                    message.writeBytes(bytes);
                    producer.send(producerSession.createTopic(topic), message);
                } catch (JMSException e) {
                    throw new CommsException("Cannot publish to topic "+topic+" at JMS broker "+broker+": "+e.getMessage(), broker, e);
                }
            }
        }

        void close() {
            // Closing the connection also closes its sessions, producer and consumers, as JMS
            // specifies.
            closeQuietly(connection);
        }

        private void closeQuietly(Connection c) {
            if (c == null) return;
            try {
                c.close();
            } catch (JMSException e) {
                LOG.log(Level.FINE, JmsComms.this+" failed to close connection to JMS broker "+broker+": "+e, e);
            }
        }
    }
}
