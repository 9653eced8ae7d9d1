/*
 * Wraps an OSGi BundleContext and forwards each of its methods unchanged to the wrapped context,
 * returning its results and letting its exceptions propagate. A subclass overrides only the
 * methods whose behaviour it alters and reaches the wrapped context through the protected field
 * for the rest. No state is kept beyond the delegate, so bundles, registrations, listeners and
 * service references all belong to the wrapped context.
 */
package com.soltator.util.osgi;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Passes every call to the delegate; subclasses override the calls they change.
 */
public class DelegatingBundleContext implements BundleContext {

    /**
     * Set once in the constructor and read by every forwarding method, which dereferences it on
     * each call.
     */
    protected final BundleContext delegate;

    /**
     * The delegate is stored without a check; a null delegate makes every later call throw
     * NullPointerException.
     */
    public DelegatingBundleContext(BundleContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getProperty(String key) {
        return delegate.getProperty(key);
    }

    @Override
    public Bundle getBundle() {
        // Returns the wrapped context's own bundle, so code holding this wrapper sees the same
        // bundle as code holding the wrapped context.
        return delegate.getBundle();
    }

    @Override
    public Bundle installBundle(String location, InputStream input) throws BundleException {
        return delegate.installBundle(location, input);
    }

    @Override
    public Bundle installBundle(String location) throws BundleException {
        return delegate.installBundle(location);
    }

    @Override
    public Bundle getBundle(long id) {
        return delegate.getBundle(id);
    }

    @Override
    public Bundle[] getBundles() {
        return delegate.getBundles();
    }

    @Override
    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
        // The delegate parses the filter string, so an InvalidSyntaxException reaches the caller
        // from it unchanged.
        delegate.addServiceListener(listener, filter);
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
        delegate.addServiceListener(listener);
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
        // Listener objects pass through unchanged, so a listener added through this wrapper can be
        // removed through the wrapped context and the other way round.
        delegate.removeServiceListener(listener);
    }

    @Override
    public void addBundleListener(BundleListener listener) {
        delegate.addBundleListener(listener);
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
        delegate.removeBundleListener(listener);
    }

    @Override
    public void addFrameworkListener(FrameworkListener listener) {
        delegate.addFrameworkListener(listener);
    }

    @Override
    public void removeFrameworkListener(FrameworkListener listener) {
        delegate.removeFrameworkListener(listener);
    }

    @Override
    public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
        // The returned registration is the delegate's, so unregistering it or changing its
        // properties acts directly on the wrapped context and does not pass through this wrapper.
        return delegate.registerService(clazzes, service, properties);
    }

    @Override
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return delegate.registerService(clazz, service, properties);
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        return delegate.registerService(clazz, service, properties);
    }

    @Override
    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        // Whatever the delegate returns, an array or null, is passed back as it is.
        return delegate.getServiceReferences(clazz, filter);
    }

    @Override
    public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return delegate.getAllServiceReferences(clazz, filter);
    }

    @Override
    public ServiceReference<?> getServiceReference(String clazz) {
        return delegate.getServiceReference(clazz);
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        return delegate.getServiceReference(clazz);
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
        return delegate.getServiceReferences(clazz, filter);
    }

    @Override
    public <S> S getService(ServiceReference<S> reference) {
        // getService and ungetService both go to the delegate, so any use count they keep is the
        // delegate's.
        return delegate.getService(reference);
    }

    @Override
    public boolean ungetService(ServiceReference<?> reference) {
        return delegate.ungetService(reference);
    }

    @Override
    public File getDataFile(String filename) {
        // The file is resolved in the wrapped context's storage area for its bundle.
        return delegate.getDataFile(filename);
    }

    @Override
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        return delegate.createFilter(filter);
    }

    @Override
    public Bundle getBundle(String location) {
        return delegate.getBundle(location);
    }
}
