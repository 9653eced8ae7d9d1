/*
 * Wraps another context and forwards class loading, resources, serialization, copying, service
 * lookup and bundle start and stop to it unchanged. Only two calls differ: installBundle logs and
 * returns null without installing anything, and getBundleContext always throws. Because isOsgi
 * still comes from the delegate, callers may see true here yet must not rely on getting the bundle
 * context.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.io.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Delegating context which does not install bundles and does not expose its bundle context.
 */
public class OsgiClassLoadingContextToothless implements OsgiAwareClassLoadingContext {
    
    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextToothless.class);
    
    /**
     * Receives every call except installBundle and getBundleContext.
     */
    private final OsgiAwareClassLoadingContext delegate;
    
    public OsgiClassLoadingContextToothless(@NonNull OsgiAwareClassLoadingContext delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public Bundle installBundle(String location, InputStream bundleStream) throws BundleException {
        // Nothing is installed; callers get a null bundle for every location.
        LOG.info("Toothless context, no-op for simulated installBundle "+location);
        return null;
    }

    @Override
    public BundleContext getBundleContext() {
        // Throws on every call, so the delegate's bundle context is never handed out through this
        // wrapper.
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getResource(String name) throws IOException {
        return delegate.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return delegate.getResources(name);
    }

    @Override
    public String getPrefixForLoading(Class<?> cl) {
        return delegate.getPrefixForLoading(cl);
    }

    @Override
    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        // Prefix parsing and the choice of bundle or fallback loader are entirely the delegate's.
        return delegate.loadClass(prefix, className);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return delegate.loadClass(name);
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        return delegate.getPrefixedClassnameForLoading(clazz);
    }

    @Override
    public Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException {
        return delegate.instantiate(serializedForm);
    }

    @Override
    public Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        return delegate.instantiate(in);
    }

    @Override
    public StreamSource serialize(Object val) {
        // The delegate's serialization is used, so its class-naming rules apply to the bytes
        // produced.
        return delegate.serialize(val);
    }


    @Override
    public <T> T copy(T original) {
        return delegate.copy(original);
    }  

    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        // Service lookups still reach the delegate's registry even though its bundle context is
        // hidden.
        return delegate.getServices(clazz, filter);
    }

    @Override
    public Class<?> loadClassNonOsgi(String classToLoad) throws ClassNotFoundException {
        return delegate.loadClassNonOsgi(classToLoad);
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> osgiBundles) {
        // Unlike installBundle, starting goes to the delegate, so bundles already installed there
        // can still be started through this wrapper.
        return delegate.startBundles(osgiBundles);
    }

    @Override
    public void stopBundles(Collection<Bundle> osgiBundles) {
        // Stopping is forwarded too, so bundles started through this wrapper can be stopped again.
        delegate.stopBundles(osgiBundles);
    }

    @Override
    public boolean isOsgi() {
        // May return true even though getBundleContext throws.
        return delegate.isOsgi();
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        return delegate.hasOsgiServiceRegistry();
    }
}
