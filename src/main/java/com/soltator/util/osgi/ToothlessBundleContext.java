package com.soltator.util.osgi;

import com.soltator.util.Loggers;

import java.io.InputStream;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/** 
 * A bundle context where the bundle will not actually be installed - like when we are in localhost mode.
 */
public class ToothlessBundleContext extends DelegatingBundleContext {

	private static final Logger LOG = Loggers.getLogger(ToothlessBundleContext.class);
	
	public ToothlessBundleContext(BundleContext delegate) {
		super(delegate);
	}
	
	@Override
	public Bundle installBundle(String bundleId, InputStream source) throws BundleException {
		// Nothing is installed and null is returned, so callers must accept a null bundle; every
		// other call goes to the delegate.
		LOG.info("LocalhostBundleContext simulate installBundle "+bundleId);
		return null;
	}
}
