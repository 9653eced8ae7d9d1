/*
 * Boots an OSGi framework from the jars of one folder and then runs a program class inside it.
 * main builds a launcher and calls start, which lists and sorts the jars, configures and starts
 * the framework found through ServiceLoader, installs and resolves all jars together, reports each
 * bundle that failed to resolve, and starts the rest with their providers first. startProgram then
 * finds the bundle holding the start class, builds it reflectively with a ClassLoadingContext and
 * calls its start method. The bundles list filled by start is shared state read by the lookup and
 * description methods, so they only give results after start. A shutdown hook stops the program
 * and then the framework, and stop deletes the storage folder when it was a temporary one.
 */
package com.soltator.monterey.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts an OSGi framework (the one whose FrameworkFactory is on the class path: Apache Felix) with
 * the bundles of a folder, then a program's start class inside it:
 * 
 * <pre>
 *   java -cp monterey.jar com.soltator.monterey.osgi.FrameworkLauncher &lt;start class&gt; [arguments...]
 * </pre>
 * 
 * The bundles are the jars of the folder named by the system property {@value #BUNDLES_DIR_PROPERTY},
 * by default the folder "bundles" beside the jar (or classes folder) holding this class. They are
 * installed, resolved as a whole (a bundle that does not resolve stops the launch, with the
 * framework's reason), and started with the bundles they import from first, so the util bundle's
 * activator runs before the others. The services the bundles register are logged with their
 * component.name.
 * <p>
 * The start class is loaded from the bundle that holds it and built with its constructor taking a
 * ClassLoadingContext, given one for that bundle. If it has a start(String...) method the arguments
 * go to it (NetworkNodeStarter: one argument of key=value lines); otherwise start() is called, and
 * the arguments, each name=value, are set as system properties first (ManagementNodeStarter reads
 * its arguments so).
 */
public class FrameworkLauncher {

    private static final Logger LOG = Loggers.getLogger(FrameworkLauncher.class);

    /**
     * Overrides the bundles folder in defaultBundlesDir; an empty value counts as unset.
     */
    public static final String BUNDLES_DIR_PROPERTY = "com.soltator.monterey.osgi.bundles";
    /**
     * Names the storage folder the constructor uses when given none; a folder named here is kept
     * on stop, since only a folder the constructor creates is deleted.
     */
    public static final String STORAGE_DIR_PROPERTY = "com.soltator.monterey.osgi.storage";

    /**
     * Both names are loaded through a bundle rather than referenced here, so the classes used are
     * the bundle's copies, the ones the start class's constructor was wired against.
     */
    private static final String CLASS_LOADING_CONTEXT = "com.soltator.util.javalang.ClassLoadingContext";
    private static final String OSGI_CLASS_LOADING_CONTEXT = "com.soltator.util.javalang.OsgiClassLoadingContextFromBundle";

    private final File bundlesDir;
    private final File storageDir;
    private final boolean deleteStorageOnStop;
    /**
     * Filled by start in the sorted order of the jar names; getBundles, getBundle,
     * getBundleHolding and describeServices all read it.
     */
    private final List<Bundle> bundles = new ArrayList<Bundle>();
    /**
     * Null until start creates it; stop checks for null so it can run after start failed before
     * that point.
     */
    private Framework framework;

    public static void main(String[] args) throws Exception {
        // Wrong usage exits with 2, a failed launch with 1.
        if (args.length < 1) {
            System.err.println("Usage: "+FrameworkLauncher.class.getName()+" <start class> [arguments...]");
            System.exit(2);
        }
        // A null storage folder means a temporary one, unless the storage property names a folder.
        final FrameworkLauncher launcher = new FrameworkLauncher(defaultBundlesDir(), null);
        final Object program;
        try {
            launcher.start();
            program = launcher.startProgram(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to launch "+args[0]+" in OSGi: "+e.getMessage(), e);
            System.err.println("Failed to launch "+args[0]+" in OSGi: "+e.getMessage());
            // Stops whatever start got running and removes a temporary storage folder before the
            // process exits.
            launcher.stop();
            System.exit(1);
            // The return keeps program definitely assigned for the hook below, since the language
            // cannot tell that System.exit never returns.
            return;
        }
        // Runs on JVM shutdown, e.g. Ctrl-C; the program is stopped before the framework whose
        // bundles provide its classes.
        Runtime.getRuntime().addShutdownHook(new Thread("osgi-launcher-shutdown") {
            @Override
            public void run() {
                stopProgram(program);
                launcher.stop();
            }
        });
        // Blocks main until the framework stops; 0 means wait with no timeout, while the bundles'
        // own threads keep working.
        launcher.framework.waitForStop(0);
    }

    /**
     * The folder named by {@value #BUNDLES_DIR_PROPERTY}, or else "bundles" beside the jar or
     * classes folder that holds this class.
     */
    public static File defaultBundlesDir() {
        // A property that is set but empty falls through to the code-source location.
        String dir = System.getProperty(BUNDLES_DIR_PROPERTY);
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        try {
            // The code-source location is the jar file or the classes folder; its parent holds the
            // bundles folder, e.g. lib/monterey.jar gives lib/bundles.
            File codeSource = new File(FrameworkLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(codeSource.getAbsoluteFile().getParentFile(), "bundles");
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot locate the bundles folder; set "+BUNDLES_DIR_PROPERTY, e);
        }
    }

    /**
     * @param storageDir the framework's cache, emptied on start; null for a temporary folder
     *        (or the one named by {@value #STORAGE_DIR_PROPERTY}), deleted on stop
     */
    public FrameworkLauncher(File bundlesDir, File storageDir) throws IOException {
        this.bundlesDir = bundlesDir;
        // An explicit storageDir wins over the property.
        if (storageDir == null && System.getProperty(STORAGE_DIR_PROPERTY) != null) {
            storageDir = new File(System.getProperty(STORAGE_DIR_PROPERTY));
        }
        // Decided before a temporary folder is made, so only a folder created right here is
        // deleted on stop.
        this.deleteStorageOnStop = (storageDir == null);
        this.storageDir = (storageDir != null) ? storageDir : Files.createTempDirectory("monterey-osgi").toFile();
    }

    /**
     * Starts the framework, installs the bundles, resolves them and starts them.
     * 
     * @throws BundleException if there are no bundles, or some do not resolve (the message has the
     *         framework's reason for each), or an activator fails; the framework is stopped then
     */
    public void start() throws BundleException {
        // Only plain files ending in .jar are taken; subfolders are not searched.
        File[] jars = bundlesDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".jar");
            }
        });
        // listFiles returns null when the folder does not exist or cannot be read, which gives the
        // same error as an empty folder.
        if (jars == null || jars.length == 0) {
            throw new BundleException("No bundles in "+bundlesDir.getAbsolutePath());
        }
        // Sorting makes the install order, and so the order of getBundles and of unrelated bundles
        // at start, the same on every run.
        Arrays.sort(jars);

        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storageDir.getAbsolutePath());
        // Cleaning on first init empties the cache when this framework instance is initialised, so
        // bundles installed by an earlier run never linger.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // JDK internals that some of the libraries reach for, as on a plain class path (not com.sun.*:
        // libraries such as com.sun.jersey are embedded in the libs bundle)
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "sun.*,com.sun.management,com.sun.management.*");
        // Felix would otherwise set the JVM-wide URL handler factories, for its own URL schemes
        config.put("felix.service.urlhandlers", "false");
        // framework settings given as system properties take precedence (e.g. -Dorg.osgi.framework.bootdelegation=...)
        for (String name : System.getProperties().stringPropertyNames()) {
            // Copied after the defaults above, so a -D setting replaces the default value for that
            // key instead of adding to it.
            if (name.startsWith("org.osgi.framework.")) config.put(name, System.getProperty(name));
        }
        // Uses the launcher's own class loader, so the factory comes from the launcher's class
        // path.
        Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class, FrameworkLauncher.class.getClassLoader()).iterator();
        if (!factories.hasNext()) {
            throw new BundleException("No OSGi framework on the class path");
        }
        // Only the first factory found is used.
        framework = factories.next().newFramework(config);
        // start also initialises the framework, which creates and cleans the storage folder.
        framework.start();
        LOG.info("Started OSGi framework "+framework.getSymbolicName()+" "+framework.getVersion()+", bundles from "+bundlesDir);

        try {
            BundleContext context = framework.getBundleContext();
            for (File jar : jars) {
                // Installed by file URI, which becomes the bundle's location shown in resolution
                // failures.
                bundles.add(context.installBundle(jar.toURI().toString()));
            }
            // Resolving all at once lets bundles wire to each other whatever their install order;
            // the states are checked one by one below so each failure can be named.
            framework.adapt(FrameworkWiring.class).resolveBundles(bundles);
            List<String> unresolved = new ArrayList<String>();
            for (Bundle bundle : bundles) {
                // A bundle still INSTALLED after resolveBundles did not resolve.
                if (bundle.getState() == Bundle.INSTALLED) {
                    unresolved.add(resolutionFailure(bundle));
                }
            }
            if (!unresolved.isEmpty()) {
                throw new BundleException("Bundles that did not resolve:\n"+StringUtils.join(unresolved, "\n"), BundleException.RESOLVE_ERROR);
            }
            // Fragments cannot be started, so bundles with a Fragment-Host header are skipped.
            for (Bundle bundle : startOrder(bundles)) {
                if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                    bundle.start();
                    LOG.info("Started bundle "+bundle.getSymbolicName()+" "+bundle.getVersion());
                }
            }
        } catch (BundleException e) {
            // On failure the framework is stopped and a temporary storage folder deleted before
            // the exception goes on to the caller.
            stop();
            throw e;
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
        // Listed only after every activator has run, so the services they register are included.
        for (String service : describeServices()) {
            LOG.info("Service "+service);
        }
    }

    /**
     * The framework's own words: starting a bundle that did not resolve throws them.
     */
    private static String resolutionFailure(Bundle bundle) {
        // Starting an unresolved bundle makes the framework try again and throw a BundleException
        // whose message carries its reason.
        try {
            bundle.start();
            // If it does resolve now it is stopped again, leaving the ordered start to decide when
            // its activator runs.
            bundle.stop();
            return bundle.getSymbolicName()+": resolved on a second try";
        } catch (BundleException e) {
            return bundle.getSymbolicName()+" ("+bundle.getLocation()+"): "+e.getMessage();
        }
    }

    /**
     * The bundles with those they import from first; a cycle is broken where it closes.
     */
    private static List<Bundle> startOrder(Collection<Bundle> bundles) {
        // visited is shared across the whole walk, so each bundle appears once in result, after
        // every provider reached from it.
        List<Bundle> result = new ArrayList<Bundle>();
        Set<Bundle> visited = new HashSet<Bundle>();
        // Walking in jar-name order keeps the order repeatable among bundles with no dependency
        // between them.
        for (Bundle bundle : bundles) {
            addProvidersFirst(bundle, bundles, visited, result);
        }
        return result;
    }

    private static void addProvidersFirst(Bundle bundle, Collection<Bundle> bundles, Set<Bundle> visited, List<Bundle> result) {
        // A bundle is marked before its providers are visited: with A importing from B and B from
        // A, starting at A, B finds A already visited and is added first, then A.
        if (!visited.add(bundle)) {
            return;
        }
        // Null when the bundle has no current wiring; it is then added with no providers before
        // it.
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring != null) {
            // Only package-import wires are followed, not other kinds of requirement.
            for (BundleWire wire : wiring.getRequiredWires(BundleRevision.PACKAGE_NAMESPACE)) {
                Bundle provider = wire.getProviderWiring().getBundle();
                // Providers outside the launched set, such as the system bundle, are not placed in
                // the order.
                if (bundles.contains(provider)) {
                    addProvidersFirst(provider, bundles, visited, result);
                }
            }
        }
        // Appended after all its providers, making result a post-order of the import graph.
        result.add(bundle);
    }

    /**
     * One line per service that the launched bundles registered: the bundle, the service's
     * interfaces and its component.name if it has one.
     */
    public List<String> describeServices() {
        List<String> result = new ArrayList<String>();
        for (Bundle bundle : bundles) {
            // getRegisteredServices returns null, not an empty array, when the bundle registered
            // nothing.
            ServiceReference[] refs = bundle.getRegisteredServices();
            if (refs == null) continue;
            for (ServiceReference ref : refs) {
                // Declarative Services sets this property on the services of its components; other
                // services lack it.
                Object componentName = ref.getProperty("component.name");
                // OBJECTCLASS holds the names the service was registered under, as a String array.
                result.add(bundle.getSymbolicName()+": "+Arrays.toString((String[]) ref.getProperty(Constants.OBJECTCLASS))
                        +(componentName != null ? " component.name="+componentName : ""));
            }
        }
        return result;
    }

    public Framework getFramework() {
        return framework;
    }

    /**
     * The launched bundles, in the order of their jars' names.
     */
    public List<Bundle> getBundles() {
        return Collections.unmodifiableList(bundles);
    }

    public Bundle getBundle(String symbolicName) {
        for (Bundle bundle : bundles) {
            // The first match in jar-name order; null when no bundle has that name or before
            // start.
            if (symbolicName.equals(bundle.getSymbolicName())) return bundle;
        }
        return null;
    }

    /**
     * The launched bundle whose jar holds the class (not one that only imports it).
     */
    public Bundle getBundleHolding(String className) {
        // Maps a class name to its entry path, e.g. com.a.Main to com/a/Main.class; a nested class
        // needs its binary name with $.
        String entry = className.replace('.', '/')+".class";
        for (Bundle bundle : bundles) {
            // getEntry searches only the bundle's own contents, not its class loader, so a bundle
            // that only imports the package does not match.
            if (bundle.getEntry(entry) != null) return bundle;
        }
        return null;
    }

    /**
     * A ClassLoadingContext (of the bundles' util classes) for the bundle, as its activators make.
     */
    public Object newClassLoadingContext(Bundle bundle) throws Exception {
        // Loaded through the bundle, so the context class is the one the bundle's imports are
        // wired to.
        Class<?> contextClass = bundle.loadClass(OSGI_CLASS_LOADING_CONTEXT);
        // The loader handed over is that of the bundle providing the util classes.
        return contextClass.getConstructor(BundleContext.class, ClassLoader.class).newInstance(bundle.getBundleContext(), contextClass.getClassLoader());
    }

    /**
     * Builds the start class in the bundle holding it, with a ClassLoadingContext for that bundle,
     * and starts it (see the class comment for how the arguments are passed).
     * 
     * @return the started program, an instance of the bundle's class
     */
    public Object startProgram(String startClassName, String... args) throws Exception {
        Bundle bundle = getBundleHolding(startClassName);
        if (bundle == null) {
            throw new ClassNotFoundException("No bundle in "+bundlesDir+" holds "+startClassName);
        }
        Class<?> startClass = bundle.loadClass(startClassName);
        // The parameter type is loaded through the same bundle so it is the class the start class
        // is wired to; getConstructor throws NoSuchMethodException when there is no such public
        // constructor.
        Constructor<?> constructor = startClass.getConstructor(bundle.loadClass(CLASS_LOADING_CONTEXT));
        // Looked up before anything else so the calling style is chosen before any system property
        // is set.
        Method startWithArgs = findMethod(startClass, "start", String[].class);
        if (startWithArgs == null) {
            for (String arg : args) {
                int eq = arg.indexOf('=');
                // eq is 0 for an empty name and -1 when there is no '=': "port=8080" passes, while
                // "=x" and "port" are rejected.
                if (eq <= 0) {
                    throw new IllegalArgumentException("Expected name=value, for a system property that "+startClassName+" reads: "+arg);
                }
                // Only the first '=' splits, so a=b=c sets a to b=c; properties are set before the
                // constructor runs, so it can already read them.
                System.setProperty(arg.substring(0, eq), arg.substring(eq+1));
            }
        }
        LOG.info("Starting "+startClassName+" from bundle "+bundle.getSymbolicName());
        try {
            Object program = constructor.newInstance(newClassLoadingContext(bundle));
            if (startWithArgs != null) {
                // The cast passes args as the single varargs array instead of spreading its
                // elements as separate arguments.
                startWithArgs.invoke(program, (Object) args);
            } else {
                // Throws NoSuchMethodException when there is no public start() either, with the
                // properties already set.
                startClass.getMethod("start").invoke(program);
            }
            return program;
        } catch (InvocationTargetException e) {
            // The program's own checked or runtime exception is rethrown as is; an Error cause
            // stays wrapped.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }

    /**
     * Public methods only, inherited ones included; null instead of NoSuchMethodException.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Calls the program's stop() if it has one.
     */
    public static void stopProgram(Object program) {
        Method stop = findMethod(program.getClass(), "stop");
        if (stop == null) return;
        try {
            stop.invoke(program);
        } catch (Exception e) {
            // Failures are logged rather than thrown, so the shutdown hook still goes on to stop
            // the framework.
            LOG.log(Level.WARNING, "Error stopping "+program, e);
        }
    }

    /**
     * Stops the framework (and with it the bundles), waiting for it up to 30 seconds.
     */
    public void stop() {
        if (framework != null) {
            try {
                // Waiting up to 30 seconds gives the bundles time to stop before a temporary
                // storage folder is deleted below.
                framework.stop();
                framework.waitForStop(30*1000);
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Error stopping the OSGi framework", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the storage folder is still deleted even though the
                // wait was cut short.
                Thread.currentThread().interrupt();
            }
        }
        if (deleteStorageOnStop) {
            delete(storageDir);
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        // Children are deleted first because a folder must be empty before it can be deleted.
        file.delete();
    }
}
