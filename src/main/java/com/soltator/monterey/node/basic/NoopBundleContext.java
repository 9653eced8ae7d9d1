/*
 * Stands in for an OSGi bundle context when code runs without a framework, so components written
 * against BundleContext can still be built and called. It holds no state: every query answers as
 * if the framework were empty, and every registration or listener call is accepted and dropped.
 * Only property lookup and filter parsing do real work, through the JVM and the OSGi utility
 * class. No call order is required.
 */
package com.soltator.monterey.node.basic;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A bundle context for running outside OSGi: there are no bundles and no services, listeners are
 * ignored, and properties come from the system properties.
 */
public class NoopBundleContext implements BundleContext {

    /**
     * Holds no fields, so any two instances behave the same.
     */
    public NoopBundleContext() {
    }

    @Override
    public String getProperty(String key) {
        // Returns null for an unset key, as it would for a missing framework property; a null key
        // makes System.getProperty throw NullPointerException.
        return System.getProperty(key);
    }

    @Override
    public Bundle getBundle() {
        // Callers get null here rather than a bundle, so any use of the owning bundle must be
        // null-checked.
        return null;
    }

    @Override
    public Bundle installBundle(String location, InputStream input) {
        return null;
    }

    @Override
    public Bundle installBundle(String location) {
        return null;
    }

    @Override
    public Bundle getBundle(long id) {
        return null;
    }

    @Override
    public Bundle[] getBundles() {
        // An empty array rather than null, so loops over the result run zero times.
        return new Bundle[0];
    }

    /**
     * Listeners are not stored, so no event ever reaches them and a remove needs no matching add.
     */
    @Override
    public void addServiceListener(ServiceListener listener, String filter) {
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
    }

    @Override
    public void addBundleListener(BundleListener listener) {
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
    }

    @Override
    public void addFrameworkListener(FrameworkListener listener) {
    }

    @Override
    public void removeFrameworkListener(FrameworkListener listener) {
    }

    @Override
    public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
        // No registration handle is returned, so the caller has nothing to unregister later.
        return null;
    }

    @Override
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return null;
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        return null;
    }

    @Override
    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) {
        // Null follows the OSGi convention for no matching services in the array form.
        return null;
    }

    @Override
    public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) {
        return null;
    }

    @Override
    public ServiceReference<?> getServiceReference(String clazz) {
        return null;
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        return null;
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) {
        // The collection form reports no match as an empty collection instead of null.
        return Collections.emptyList();
    }

    @Override
    public <S> S getService(ServiceReference<S> reference) {
        return null;
    }

    @Override
    public boolean ungetService(ServiceReference<?> reference) {
        return false;
    }

    @Override
    public File getDataFile(String filename) {
        return null;
    }

    @Override
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        // Parsing is delegated, so malformed filters still throw InvalidSyntaxException.
        return FrameworkUtil.createFilter(filter);
    }

    @Override
    public Bundle getBundle(String location) {
        return null;
    }
}
