/*
 * Abstraction for fetching a typed service by name with an optional filter string. The nested
 * OsgiServiceLoader forwards every call to a BundleManager, and its two-argument form passes a
 * null filter.
 */
package com.soltator.util.osgi;

public interface ServiceLoader {

	
	public <T> T loadService(Class<T> serviceType, String serviceName, String filter);
	
	public <T> T loadService(Class<T> serviceType, String serviceName);

	
	/**
	 * Loads services for a given {@link BundleManager}. Just delegates to it.
	 */
	public static class OsgiServiceLoader implements ServiceLoader {

		/**
		 * All lookups go through this manager; nothing is cached here.
		 */
		private final BundleManager bundleManager;

		public OsgiServiceLoader(BundleManager bundleManager) {
			this.bundleManager = bundleManager;
		}

		@Override
		public <T> T loadService(Class<T> serviceType, String serviceName, String filter) {
			return bundleManager.loadService(serviceType, serviceName, filter);
		}

		@Override
		public <T> T loadService(Class<T> serviceType, String serviceName) {
			return bundleManager.loadService(serviceType, serviceName, null);
		}
	}
}
