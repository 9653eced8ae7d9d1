/*
 * Bundle activator that keeps the bundle context in a static field and publishes two
 * communications factories as OSGi services. On start it builds one class loading context from the
 * bundle and its class loader, installs it as the process default, and hands the same instance to
 * a socket factory and a simulated-latency factory. Each service is registered under both the base
 * factory type and its concrete type, so lookups by either name find it.
 */
package com.soltator.monterey;

import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Static so getBundleContext can be called without an instance; it is null before start and
	 * after stop.
	 */
	private static BundleContext context;
	private ClassLoadingContext sharedNodeClassloadingContext;

	public void start(BundleContext context) throws Exception {
		Activator.context = context;
		
		// The bundle's class loading context is shared by the node code and also used as the default
		sharedNodeClassloadingContext = new OsgiClassLoadingContextFromBundle(context, getClass().getClassLoader());
		// The default is set before the factories are registered, so it is already in place when
		// any consumer of the services runs.
		ClassLoadingContext.Defaults.setDefaultClassLoadingContext(sharedNodeClassloadingContext);
		
		context.registerService(
				new String[] { CommunicationsFactory.class.getName(), CommunicationsFactory.SocketCommsFactory.class.getName() },
				new CommunicationsFactory.SocketCommsFactory(sharedNodeClassloadingContext), 
				null);
		context.registerService(
				new String[] { CommunicationsFactory.class.getName(), CommunicationsFactory.SimulatedLatencyCommsFactory.class.getName() },
				new CommunicationsFactory.SimulatedLatencyCommsFactory(sharedNodeClassloadingContext), 
				null);
	}

	public void stop(BundleContext context) throws Exception {
		// Only the static reference is cleared here; the services are not unregistered in this
		// method.
		Activator.context = null;
	}
	
	
	public static BundleContext getBundleContext(){ return context; }

}
