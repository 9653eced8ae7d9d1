/*
 * Helpers over an OSGi BundleContext: finding bundles by symbolic name, fetching services, loading
 * classes and resources from a named bundle, starting, stopping and installing bundles, checking a
 * bundle jar's manifest, and serializing or deep-copying objects through Osgi object streams bound
 * to a ClassLoadingContext. The name-based helpers resolve the bundle first through getBundle or
 * getBundles, which scan the context's bundle array. Both treat a null context like one with no
 * bundles and return null. InvalidSyntaxException from service filters is rethrown unchecked via
 * ExceptionUtils.throwRuntime.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Utilities class to be used in OSGi environment.
 */
public class OsgiUtils {

	/**
	 * Shared by the start, stop and install helpers, which log each bundle they act on.
	 */
	private static final Logger LOG = Loggers.getLogger(OsgiUtils.class);

	/**
	 * Finds the first {@link Bundle} that has the given
	 * <code>bundleSymbolicName</code>. Will return <code>null</code> if no such
	 * bundle is found.
	 */
	public static Bundle getBundle(String bundleSymbolicName, @Nullable BundleContext fromContext) {

		// A null context short-circuits to null here, so callers get "not found" instead of a
		// NullPointerException.
		final Bundle[] bundles = (fromContext != null) ? fromContext.getBundles() : null;
		if (bundles == null)
			return null;
		for (Bundle bundle : bundles) {
			// The first match in the context's listing order wins, so with duplicate installs the
			// order of getBundles decides which bundle is returned.
			if (bundle.getSymbolicName().equals(bundleSymbolicName))
				return bundle;
		}
		return null;
	}

	/**
	 * Finds all {@link Bundle}s that have the given
	 * <code>bundleSymbolicName</code>. Will return <code>null</code> if no
	 * context is given or it has no bundles.
	 */
	public static List<Bundle> getBundles(String bundleSymbolicName, BundleContext fromContext) {
		final Bundle[] bundles = (fromContext != null) ? fromContext.getBundles() : null;
		if (bundles == null)
			return null;
		// Once a context is present, no matches gives an empty list rather than null.
		List<Bundle> result = new ArrayList<Bundle>();
		for (Bundle bundle : bundles) {
			if (bundle.getSymbolicName().equals(bundleSymbolicName)) {
				result.add(bundle);
			}
		}
		return result;
	}

	/**
	 * The service is looked up under the class's fully qualified name, e.g. java.lang.Runnable for
	 * Runnable.class.
	 */
	public static <T> T getService(Class<T> serviceClazz, Filter<T> filter, BundleContext fromContext) {
		return getService(serviceClazz.getName(), filter, fromContext);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(String clazz, Filter<T> filter, BundleContext fromContext) {
		if (fromContext == null)
			return null;
		try {
			// A null LDAP filter lists every reference registered under clazz, whether or not this
			// bundle can see that class; selection is left to the Java Filter below.
			ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, null);
			if (refs != null) {
				for (ServiceReference ref : refs) {
					// Each reference is resolved to its service object before the filter sees it,
					// and the first accepted object is returned, so reference order decides among
					// several matches.
					Object contender = fromContext.getService(ref);
					if (filter.accept((T)contender)) {
						return (T) contender;
					}
				}
				return null;
			} else {
				return null;
			}
			
		} catch (InvalidSyntaxException e) {
			// The call sits inside a throw so the compiler treats this branch as ending the
			// method.
			throw ExceptionUtils.throwRuntime(e);
		}
	}

	/**
	 * Gets services of {@code clazz} that match the {@code filter}. Returns
	 * an empty list if no such services can be found.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getServices(String clazz, String filter, BundleContext fromContext) {
		// Never null: the helper substitutes an empty array, so the loop runs zero times for a
		// null context or no matches.
		ServiceReference[] refs = getServicesReferences(clazz, filter, fromContext);
		List<T> services = new ArrayList<T>();
		for (int i = 0; i < refs.length; i++) {
			services.add((T) fromContext.getService(refs[i]));
		}
		return services;
	}

	private static ServiceReference[] getServicesReferences(String clazz, String filter, BundleContext fromContext) {
		if (fromContext == null)
			return new ServiceReference[0];
		try {
			// Here filter is an LDAP-style string, and a syntax error becomes an unchecked
			// exception.
			ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, filter);
			return (refs != null) ? refs : new ServiceReference[0];
		} catch (InvalidSyntaxException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}

	public static Class<?> loadClass(String bundleId, String className, @Nullable BundleContext bundleContext)
			throws ClassNotFoundException {
		// bundleId is matched against symbolic names, not numeric bundle ids.
		Bundle bundle = getBundle(bundleId, bundleContext);
		if (bundle != null) {
			return loadClass(bundle, className);
		}
		throw new ClassNotFoundException("Unknown bundle " + bundleId + " when loading class " + className);
	}

	public static Class<?> loadClass(@NonNull Bundle bundle, String originalClassName) throws ClassNotFoundException {
		// Resolution happens in that bundle's own class space, not this class's loader.
		return bundle.loadClass(originalClassName);
	}

	public static void writeObject(Object obj, OutputStream stream, ClassLoadingContext clc) throws IOException {
		// The stream is flushed but not closed, so the caller keeps ownership of it.
		ObjectOutputStream out = new OsgiObjectOutputStream(stream, clc);
		out.writeObject(obj);
		out.flush();
	}

	public static Object readObject(InputStream stream, ClassLoadingContext clc) throws IOException,
			ClassNotFoundException {
		// Reads exactly one object; the caller still owns and closes the stream.
		ObjectInputStream in = new OsgiObjectInputStream(stream, clc);
		return in.readObject();
	}

	@SuppressWarnings("unchecked")
	public static <T> T copy(T orig, ClassLoadingContext osgiContext) {
		// Null is returned as is, without touching the streams.
		if (orig == null) {
			return null;
		}
		try {
			// Deep copy by a serialization round trip in memory, so orig and everything it
			// references must be serializable.
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OsgiObjectOutputStream out = new OsgiObjectOutputStream(fbos, osgiContext);
			out.writeObject(orig); 
			out.flush();
			// Flushing and closing ensure the whole serialized graph is in the buffer before it is
			// read back.
			out.close();
			// The same ClassLoadingContext is used for reading, so classes resolve in the space
			// they were written from.
			OsgiObjectInputStream in = new OsgiObjectInputStream(fbos.getInputStream(), osgiContext);
			return (T) in.readObject();
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}

	public static Bundle startBundle(Bundle bundle, BundleContext bundleContext) throws BundleException {
		// With more than one bundle of this symbolic name installed, the one listed first is
		// started and returned instead of the argument; e.g. two copies means index 0 starts.
		List<Bundle> bundles = getBundles(bundle.getSymbolicName(), bundleContext);
		if (bundles.size() > 1) {
			Bundle first = bundles.get(0);
			LOG.info("Attempt to install a duplicate bundle '" + bundle.getSymbolicName() + "', starting oldest: "
					+ first);
			first.start();
			return first;
		} else {
			bundle.start();
			LOG.info("Started bundle " + bundle);
			return bundle;
		}
	}

	public static Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames, BundleContext fromContext) {
		Collection<Bundle> result = new ArrayList<Bundle>();
		for (String bundleSymbolicName : bundleSymbolicNames) {
			Bundle bundle = getBundle(bundleSymbolicName, fromContext);
			try {
				if (bundle == null) {
					LOG.warning("Failed to find and start bundle " + bundleSymbolicName);
					continue;
				}
				// getState is a bit mask; an already active bundle is skipped and left out of the
				// result.
				if ((bundle.getState() & Bundle.ACTIVE) > 0) {
					LOG.fine("Not starting bundle " + bundle + ", already in state active");
					continue;
				}
				bundle.start();
				// Only bundles actually started here are collected, so passing the result to
				// stopBundles stops exactly those.
				result.add(bundle);
				LOG.info("Started bundle " + bundle);
			} catch (BundleException e) {
				// A failing bundle is logged and the loop carries on with the remaining names.
				LOG.log(Level.WARNING, "Error starting bundle " + bundle, e);
			}
		}
		return result;
	}

	/**
	 * Each bundle is stopped on its own; a BundleException, or an IllegalStateException from an
	 * uninstalled bundle, is logged without ending the loop.
	 */
	public static void stopBundles(Collection<Bundle> bundles, BundleContext bundleContext) {
		for (Bundle bundle : bundles) {
			try {
				bundle.stop();
				LOG.info("Stopped bundle " + bundle);
			} catch (BundleException e) {
				LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
			} catch (IllegalStateException e) {
				LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
			}
		}
	}

	public static Bundle installBundle(String location, InputStream fileAsStream, BundleContext bundleContext)
			throws BundleException {
		// What comes back depends on the context; ToothlessBundleContext, for one, installs
		// nothing and returns null.
		Bundle result = bundleContext.installBundle(location, fileAsStream);
		LOG.info("Installed bundle " + result);
		return result;
	}

	public static void checkValidOsgiBundle(File bundle) throws IOException {
		// Cheap file checks run first, then the manifest is parsed, which throws if the jar or its
		// symbolic name header is unusable.
		if (!bundle.exists())
			throw new IOException("Bundle does not exist: " + bundle);
		if (!bundle.isFile())
			throw new IOException("Bundle does not a file: " + bundle);
		if (!bundle.canRead())
			throw new IOException("Bundle is not readable: " + bundle);
		// and throws exception if it fails
		deriveSymbolicNameFrom(bundle);
	}

	public static String deriveSymbolicNameFrom(File bundle) throws IOException {
		// try-with-resources closes the jar on every path, including the exceptions thrown inside.
		try (JarFile jarfile = new JarFile(bundle)) {
			Manifest manifest = jarfile.getManifest();
			if (manifest == null)
				throw new IOException("Bundle has no manifest: " + bundle);
			Attributes mainAttributes = manifest.getMainAttributes();
			String attribute = mainAttributes.getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (attribute == null)
				throw new IOException("Bundle has no symbolic name header: " + bundle);
			// The header may carry directives after the name, e.g.
			// "com.example.foo;singleton:=true" yields "com.example.foo".
			return attribute.split(";")[0];
		} catch (IOException e) {
			// Every IOException, including the two raised above, is rewrapped with this message
			// and the specific one kept as cause.
			throw new IOException("Cannot get symbolic bundle name from file " + bundle, e);
		}
	}

	public static Enumeration<URL> getResources(Bundle bundle, String name) throws IOException {
		// Bundle.getResources returns null when nothing matches, and that null is passed straight
		// through.
		return bundle.getResources(name);
	}

	public static Enumeration<URL> getResources(String bundleId, String name, BundleContext bundleContext)
			throws IOException {
		Bundle bundle = getBundle(bundleId, bundleContext);
		if (bundle != null) {
			return getResources(bundle, name);
		}
		// An unknown bundle yields an empty enumeration rather than an exception, unlike
		// loadClass.
		return new Vector<URL>().elements();
	}

}
