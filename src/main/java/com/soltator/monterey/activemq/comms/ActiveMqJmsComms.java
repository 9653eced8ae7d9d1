/*
 * Static helpers for building JMS communications and brokers on ActiveMQ. newInstance wraps an
 * existing communications object in JmsComms, supplying a connection factory lookup that turns an
 * ActiveMQ broker address into an ActiveMQ connection factory. newBroker starts an in-process
 * broker and returns a handle exposing its address and a shutdown hook, so the address from one
 * can feed connections made through the other.
 */
package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.jms.comms.AddressConnectionFactory;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.io.File;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class ActiveMqJmsComms {

	private ActiveMqJmsComms() {}
	
	public static JmsComms newInstance(Communications.InjectableCommunications comms) {
		AddressConnectionFactory addressConnectionFactory = new AddressConnectionFactory() {
				public ConnectionFactory getConnectionFactoryForAddress(Address address) {
					// Any other address type, including null, is rejected here; the message adds
					// the class only when the address is not null.
					if (!(address instanceof ActiveMqBrokerAddress))
						throw new IllegalArgumentException("Invalid address: expected ActiveMQ broker, " +
								"but was "+address+(address != null ? " of type "+address.getClass() : ""));
					
					// Connects with ActiveMQ's default user and password to the URL carried by the
					// address.
					return new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER, ActiveMQConnection.DEFAULT_PASSWORD,
							((ActiveMqBrokerAddress)address).getBrokerUrl());
				}
			};
		JmsComms result = new JmsComms(comms, addressConnectionFactory);
		return result;
	}
	
	/** Creates and starts an ActiveMQ broker with a connector on the given bind address. */
	public static PubSubBroker newBroker(String bindAddress) {
		try {
			// The one random suffix names both the broker and its data directory under
			// java.io.tmpdir, so concurrent brokers do not share storage.
			String suffix = StringUtils.makeRandomId(8);
			String name = "broker-"+suffix;
			// The bind address doubles as the broker URL in the returned address, so clients
			// connect to the same URI the connector listens on.
			final ActiveMqBrokerAddress address = new ActiveMqBrokerAddress(bindAddress, name);
			final BrokerService broker = new BrokerService();
			String dataDirectory = System.getProperty("java.io.tmpdir")+ File.separator +"activemq-"+suffix;
			
			broker.setDataDirectory(dataDirectory);
			broker.setBrokerName(name);
			broker.setUseJmx(false);
			broker.addConnector(bindAddress);
			broker.start();
			return new PubSubBroker() {
					public Address getAddress() { return address; }
					public void shutdown() throws Exception { broker.stop(); }
				};
		} catch (Exception e) {
			// Any failure while configuring or starting becomes an unchecked exception via
			// ExceptionUtils.
			throw ExceptionUtils.throwRuntime(e);
		}
	}

}
