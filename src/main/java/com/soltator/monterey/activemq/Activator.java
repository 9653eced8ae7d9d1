/*
 * Bundle activator that registers one ActiveMQ publish-subscribe communications factory as an OSGi
 * service on start. The service is listed under both the base factory type and its concrete type,
 * and stop does nothing.
 */
package com.soltator.monterey.activemq;

import com.soltator.monterey.activemq.comms.ActiveMqPubSubCommsFactory;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		context.registerService(
				new String[] { CommunicationsFactory.class.getName(), ActiveMqPubSubCommsFactory.class.getName() },
				new ActiveMqPubSubCommsFactory(new OsgiClassLoadingContextFromBundle(context, getClass().getClassLoader())),
				null);
	}

	public void stop(BundleContext context) throws Exception {}

}
