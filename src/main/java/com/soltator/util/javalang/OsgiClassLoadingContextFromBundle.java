/*
 * Resolves classes and resources from names that may carry an "osgi:bundle:" prefix or a bare ":"
 * prefix, sending each lookup to a named OSGi bundle, to this context's own bundle, or to a
 * fallback class loader. Whether OSGi is used depends only on whether a bundle context was given.
 * With none, every path ends at the fallback loader, and the service, install and start calls
 * return empty results. The getPrefix methods produce names in the same form that loadClass and
 * getResources parse, so a class named here can be loaded back here. Serialization and copying run
 * through OSGi-aware object streams that are given this context.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.io.StreamSource;
import com.soltator.util.osgi.OsgiObjectInputStream;
import com.soltator.util.osgi.OsgiObjectOutputStream;
import com.soltator.util.osgi.OsgiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Supports creating object from string with prefix:<br/>
 * {@code    - String className                      (e.g. java.lang.String)<br/>
 *     - "osgi:"+bundle+":"+className        (e.g. osgi:org.eclipse.osgi:java.lang.String)<br/>
 *     - ":"+className                       (e.g. :com.acme.Entity)<br/>
 *     (unsupported) Class clazz            (e.g. String.class)<br/>
 * }
 */
public class OsgiClassLoadingContextFromBundle implements OsgiAwareClassLoadingContext {
    
    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextFromBundle.class);
    
    /**
     * Separates the "osgi" marker, the bundle symbolic name and the class name in names built by
     * getPrefixedClassnameForLoading.
     */
    private static final String SEPARATOR = ":";
    
    public static final String OSGI_PREFIX = "osgi:";
    
    /**
     * Null means non-OSGi mode; isOsgi and every branch that chooses between OSGi and the fallback
     * loader test this field.
     */
    private final BundleContext bundleContext;
    
    /**
     * Looked up once at construction and kept for the context's lifetime; used to map a class to
     * its bundle and a package to the bundles exporting it.
     */
    private final PackageAdmin pkgAdmin;
    
    /**
     * Last resort for both classes and resources, and the only loader used when there is no bundle
     * context.
     */
    private final ClassLoader fallbackClassLoader;
    
    /**
     * @param bundleContext The osgi bundle context, or null for a no-osgi environment.
     * @param fallbackClassLoader A ClassLoader to try if OSGi class-loading fails
     */
    public OsgiClassLoadingContextFromBundle(@Nullable BundleContext bundleContext, @NonNull ClassLoader fallbackClassLoader) {
        this.bundleContext = bundleContext;
        // Only looked up when a bundle context exists, so in non-OSGi mode this stays null.
        this.pkgAdmin = (bundleContext == null) ? null : ((PackageAdmin) bundleContext.getService(
                bundleContext.getServiceReference(PackageAdmin.class.getName())));
        this.fallbackClassLoader = fallbackClassLoader;
    }
    
    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * If env is not OSGi, then defaults to using the pluggable classloader passed into the constructor.
     */
    @Override
    public URL getResource(String name) throws IOException {
        // Returns the first match of getResources, so prefix handling and fallback are the same as
        // there; null when nothing matches.
        Enumeration<URL> results = getResources(name);
        if( results.hasMoreElements() ) return results.nextElement(); 
        return null;
    }

    /**
     * If env is OSGi, then looks for a contained prefix of the form "osgi:bundleName:resource/path". 
     * If no prefix then does bundle.getResource(resource/path).
     * 
     * If not OSGi env, then just uses the pluggable classloader passed into the constructor.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (name.startsWith("osgi:")) {
            String regexPart = "[^:\\s]+";
            // Each part must be one or more characters with no colon or whitespace, so
            // "osgi:my.bundle:com/my/res.txt" is accepted while "osgi:my.bundle" or "osgi:a:b:c"
            // is rejected before splitting.
            if (!name.matches("osgi:"+regexPart+":"+regexPart)) {
                throw new IllegalArgumentException("malformed osgi resource path="+name+"; should be of the form osgi:"+
                        "my.bundle:com.my.resource");
            }
            // Because of the check above, the split always yields exactly three parts: "osgi", the
            // bundle name and the resource path.
            String[] splitName = name.split(":");
            
            return getResourcesTryOsgi(splitName[1], splitName[2]);
        } else {
            // A leading bare colon marks an explicit no-bundle name; it is dropped, so
            // ":com/my/res.txt" is looked up as "com/my/res.txt".
            if (name.startsWith(":")) 
                name = name.substring(1);
            return getResourcesNoBundle(name);
        }
    }
    
    /**
     * With no bundle context the bundle name is ignored and the path is looked up as if it had no
     * prefix.
     */
    protected Enumeration<URL> getResourcesTryOsgi(String bundle, String name) throws IOException {
        if (bundleContext != null) 
            return OsgiUtils.getResources(bundle, name, bundleContext);
        else
            return getResourcesNoBundle(name);
    }
    
    /**
     * Tries the context's own bundle first; any exception from that lookup is swallowed so the
     * fallback loader always gets a chance.
     */
    protected Enumeration<URL> getResourcesNoBundle(String name) throws IOException {
        if (bundleContext != null) {
            try {
                return OsgiUtils.getResources(bundleContext.getBundle(), name);
            } catch (Exception e) {
                // try fallback classloader below
            }
        }
        // Reached when there is no bundle context or when the own-bundle lookup threw.
        return fallbackClassLoader.getResources(name);
    }
    
    /**
     * If env is OSGi, then finds the bundle of the given class - and returns the prefix of the form 
     * "osgi:bundleName" for that bundle.
     * 
     * If non-OSGi then return empty string (which magically makes getResources(name) work).
     */
    @Override
    public String getPrefixForLoading(Class<?> cl) {
        if (!isOsgi()) {
            return "";
        } else {
            // A null bundle means the class was not loaded from any bundle.
            Bundle bundle = pkgAdmin.getBundle(cl);
            if (bundle == null) {
                // still recoverable; will defer to non-OSGi class-loading where only the 
                // fully-qualified class-name is used
                return "";
            }
            
            // Gives e.g. "osgi:my.bundle" with no trailing separator, a form that
            // loadClass(prefix, className) accepts.
            return OSGI_PREFIX + bundle.getSymbolicName();
        }
    }
    
    /**
     * If env is OSGi, then looks for a contained prefix of the form "osgi:bundleName:". 
     * If no prefix then does bundle.loadClass, which will include canonical names.
     * 
     * If not OSGi env, then just uses the pluggable classloader passed into the constructor.
     */
    @Override
    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        // A null or empty prefix, as getPrefixForLoading returns outside OSGi or for classes from
        // no bundle, skips bundle selection.
        if (prefix == null || prefix.length() == 0) {
            return loadClassNoBundle(className);
        } else {
            String bundleName = prefix;
            // Both prefix forms are split on colons and the second part is taken: "osgi:my.bundle"
            // and ":my.bundle" both give "my.bundle". Any other prefix is used as the bundle name
            // as it stands.
            if (prefix.startsWith(OSGI_PREFIX) || prefix.startsWith(":")) {
                String[] splitPrefix = prefix.split(":");
                bundleName = splitPrefix[1];
            }
            return loadClassTryOsgi(bundleName, className);
        }
    }

    /**
     * If env is OSGi, then looks for a contained prefix of the form "osgi:bundleName:". 
     * If no prefix then does bundle.loadClass, which will include canonical names.
     * 
     * If not OSGi env, then just uses the pluggable classloader passed into the constructor.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Expects the form built by getPrefixedClassnameForLoading: "osgi:my.bundle:com.my.Foo"
        // splits into "osgi", "my.bundle" and "com.my.Foo", giving the bundle and then the class
        // name.
        if (name.startsWith("osgi:")) {
            String[] splitName = name.split(":");
            return loadClassTryOsgi(splitName[1], splitName[2]);
        } else {
            if (name.startsWith(":")) 
                name = name.substring(1);
            return loadClassNoBundle(name);
        }
    }
    
    /**
     * Mirrors getResourcesTryOsgi: without a bundle context the bundle name is dropped.
     */
    protected Class<?> loadClassTryOsgi(String bundle, String name) throws ClassNotFoundException {
        if (bundleContext != null) 
            return OsgiUtils.loadClass(bundle, name, bundleContext);
        else 
            return loadClassNoBundle(name);
    }
    
    /**
     * Loads a class named without a bundle. It tries, in order, the context's own bundle, each
     * bundle exporting the class's package, and finally the fallback loader.
     */
    protected Class<?> loadClassNoBundle(String name) throws ClassNotFoundException {
        if (bundleContext != null) {
            try {
                return OsgiUtils.loadClass(bundleContext.getBundle(), name);
            } catch (Exception e) {
                // try fallback classloader below
                
                if (getPackageAdmin() != null) {
                    // Try the OSGI package-admin mechanism. This operates on the guesswork that the serializer knows about
                    // a package and class that it defined, rather than a bundle that it resides in. This is particularly 
                    // useful for serialised arrays (e.g. class named "[Lcom.acme.Foo;")
                    
                    String strippedName = name;
                    // Array names such as "[[Lcom.acme.Foo;" are reduced so that the package can
                    // be found. Both brackets are removed, then the leading "L", leaving
                    // "com.acme.Foo;", whose package is "com.acme".
                    if (name.matches("\\[*L.*")) {
                        // Alternatively, could do a clever replace double-[s with something else, then split
                        while (strippedName.startsWith("[")) {
                            strippedName = strippedName.substring(1);
                        }
                        strippedName = strippedName.substring(1);
                    }
                    int lastDot = strippedName.lastIndexOf(".");
                    // A name with no dot is taken to be in the default package and looked up as
                    // "".
                    String pkg = (lastDot >= 0) ? strippedName.substring(0, lastDot) : "";
                    
                    ExportedPackage[] expPkgs = getPackageAdmin().getExportedPackages(pkg);
                    if (expPkgs != null) {
                        // The first exporting bundle that loads the class wins; null or failing
                        // exporters are skipped. The full original name, brackets included, is
                        // passed to the bundle.
                        next_exppkg: for (ExportedPackage expPkg : expPkgs) {
                            try {
                                if (expPkg.getExportingBundle() == null) {
                                    continue next_exppkg;
                                }
                                Class<?> result = OsgiUtils.loadClass(expPkg.getExportingBundle(), name);
                                return result;
                            } catch (Exception e2) {
                                // try next exported package
                            }
                        }
                    }
                    // Reached when no exporter could load the class; execution goes on to the
                    // fallback loader, which may still throw ClassNotFoundException.
                    LOG.warning("Failed to find class "+name+" to deserialize (no bundle specified by sender, and OSGi PackageAdmin could not find package); will fallback to Java class loader and likely fail");
                } else {
                    LOG.warning("Failed to find class "+name+" to deserialize (no bundle specified by sender, and no OSGi PackageAdmin available); will fallback to Java class loader and likely fail");
                }
            }
        }
        // bundle not supported; simple class loading
        return Class.forName(name, true, fallbackClassLoader);
    }
    
    /**
     * If env is OSGi, then finds the bundle of the given class - and returns the prefix and classname for that bundle,
     * of the form "osgi:bundleName:com.my.ClassName".
     * 
     * If non-OSGi then return the canonical class-name.
     */
    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        // Produces the fully prefixed form, e.g. "osgi:my.bundle:com.my.Foo", which
        // loadClass(String) splits back apart. Without OSGi, or for a class from no bundle, it
        // gives just the plain class name.
        if (bundleContext == null) {
            return clazz.getName();
        } else {
            Bundle bundle = pkgAdmin.getBundle(clazz);
            if (bundle == null) {
                // still recoverable; will defer to non-OSGi class-loading where only the 
                // fully-qualified class-name is used
                return clazz.getName();
            }
            
            return OSGI_PREFIX+bundle.getSymbolicName()+SEPARATOR+clazz.getName();
        }        
    }

    /**
     * Null whenever there is no bundle context; loadClassNoBundle checks it before searching
     * exported packages.
     */
    public PackageAdmin getPackageAdmin() {
        return pkgAdmin;
    }

    /**
     * Instantiates the string, handling prefixes such as OSGi references or the canonical names.
     * 
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException {
        // Parsing of the prefixed string is handed to JarUrlUtils, which is given this context.
        return new JarUrlUtils(this).instantiate(serializedForm);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        // Reads a single object, giving the stream this context for class resolution; the stream
        // is not closed here.
        return new OsgiObjectInputStream(in, this).readObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        // Without OSGi there is no service registry, so the result is always an empty list.
        if(bundleContext != null) return OsgiUtils.getServices(clazz, filter, bundleContext);
        else return Collections.emptyList();
    }
        
    @Override
    public Class<?> loadClassNonOsgi(String classToLoad) throws ClassNotFoundException {
        // A null prefix routes to loadClassNoBundle, which still tries the own bundle and the
        // exporting bundles first when a bundle context exists.
        return loadClass(null, classToLoad);
    }
        
    @Override
    public Bundle installBundle(String location, InputStream bundleStream) throws BundleException {
        // Without OSGi, installation is skipped and null is returned instead of a bundle.
        if (bundleContext==null) return null;
        return OsgiUtils.installBundle(location, bundleStream, bundleContext);
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> osgiBundles) {
        if (bundleContext==null) return Collections.emptyList();
        return OsgiUtils.startBundles(osgiBundles, bundleContext);
    }

    @Override
    public void stopBundles(Collection<Bundle> osgiBundles) {
        if (bundleContext==null) return;
        OsgiUtils.stopBundles(osgiBundles, bundleContext);
    }

    @Override
    public StreamSource serialize(Object val) {
        try {
            FastByteArrayOutputStream bo = new FastByteArrayOutputStream();

            OsgiObjectOutputStream os = new OsgiObjectOutputStream(bo, this);
            os.writeObject(val);
            // The object stream is flushed and closed before the buffer's bytes are taken, so all
            // written data is in the array.
            os.flush();
            os.close();

            return new StreamSource.ArrayBasedStreamSource(bo.getByteArray());
        } catch (Exception e) {
            // Any failure, including one from writeObject, is rethrown as an unchecked exception
            // with the value in the message.
            throw ExceptionUtils.throwRuntime("Unable to serialize " + val + ": " + e, e);
        }
    }

    @Override
    public <T> T copy(T original) {
        return OsgiUtils.copy(original, this);
    }

    @Override
    public boolean isOsgi() {
        return bundleContext != null;
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        // Here the service registry comes only from the bundle context, so this always equals
        // isOsgi; subclasses may answer differently.
        return isOsgi();
    }
}
