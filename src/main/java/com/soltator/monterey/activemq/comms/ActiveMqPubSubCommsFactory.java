/*
 * Communications factory that builds JMS communications over ActiveMQ on top of a delegate
 * communications object. newComms picks the delegate factory from the delegateCommsClass property
 * and wraps what it builds, while addresses are parsed as ActiveMQ broker addresses.
 */
package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.ClassLoadingContext;

public class ActiveMqPubSubCommsFactory extends CommunicationsFactory {

	public ActiveMqPubSubCommsFactory(ClassLoadingContext bundleContext) {
		super(bundleContext);
	}

	/**
	 * Passes a null class loading context to the parent.
	 */
	public ActiveMqPubSubCommsFactory() {
		this(null);
	}

	@Override
	public Communications newComms(PropertiesContext props) {
		String delegateFactoryName = props.getProperty("delegateCommsClass");
		CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
		// The delegate factory must produce an InjectableCommunications, otherwise this cast
		// throws ClassCastException.
		Communications.InjectableCommunications delegate = (Communications.InjectableCommunications) delegateFactory.newComms(props);
		JmsComms comms = ActiveMqJmsComms.newInstance(delegate);
		return comms;
	}

	@Override
	public Address parseAddress(String address) {
		return new ActiveMqBrokerAddress(address);
	}

}
