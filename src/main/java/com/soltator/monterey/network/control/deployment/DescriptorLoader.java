/*
 * Resolves a descriptor path to a readable resource and parses it with DescriptorParser. A path
 * starting "osgi:" is looked up through the default class-loading context, a string that parses as
 * a URL is read from that URL, and anything else is treated as a local file. A null or blank path
 * gives a null result instead of an error. Lookup and parse failures reach the caller as
 * IOException, except KnownRuntimeException, which passes through unchanged.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DescriptorLoader {

    private static final Logger LOG = Loggers.getLogger(DescriptorLoader.class);
    
    public static final String OSGI_RESOURCE_PREFIX = "osgi:";
    public static final String OSGI_RESOURCE_PREFIX_NO_COLON = "osgi";
    
    /**
     * Returns null only when findResource does, which happens for a null or blank path; every
     * other lookup failure throws.
     */
    public static MontereyDeploymentDescriptor loadDescriptor(String descriptorPath) throws IOException {
        VirtualResource resource = findResource(descriptorPath);
        if (resource != null) {
            InputStream stream = null;
            try {
                
                stream = resource.getAsStream();
                
                // The last path component becomes the fallback descriptor name; for example,
                // "conf/app.conf" gives "app.conf".
                String confFile = new File(descriptorPath).getName();
                return DescriptorParser.parseDeploymentDescriptor(new InputStreamReader(stream), confFile);

            } catch(IOException e) {
                throw new IOException("Cannot parse deployment descriptor "+descriptorPath, e);
            } catch (KnownRuntimeException e) {
                throw e;
            } catch(RuntimeException e) {
                // Any other runtime failure from reading or parsing is turned into a checked
                // IOException naming the path.
                throw new IOException("Cannot parse deployment descriptor "+descriptorPath, e);
            } finally {
                // A failure to close is only logged, so it cannot hide the returned descriptor or
                // an exception already being thrown.
                try {
                    if (stream != null) stream.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Problem closing stream for "+descriptorPath, e);
                }
            }
        } else {
            return null;
        }
    }

    private static VirtualResource findResource(String descriptorPath) throws IOException {
        if (descriptorPath == null || descriptorPath.trim().length() == 0) {
            return null;
        }
        // Checked before the URL test, so an "osgi:"-prefixed path, prefix included, always goes
        // to the class-loading context.
        if (isOsgiPath(descriptorPath)) {
            Enumeration<URL> urls = ClassLoadingContext.Defaults.getDefaultClassLoadingContext().getResources(descriptorPath);
            VirtualResource result = null;
            // The first matching resource is used, and extra matches only log a warning. An empty
            // or null enumeration throws IOException.
            if (urls != null && urls.hasMoreElements()) {
                result = new VirtualResource(urls.nextElement());
                if (urls.hasMoreElements()) LOG.warning("Multiple OSGi resources found matching "+descriptorPath);
            } else {
                throw new IOException("No resource found for path "+descriptorPath);
            }
            return result;
        } else if (isValidUrl(descriptorPath)) {
            try {
                // The path already parsed in isValidUrl, so the catch below is not expected to
                // run.
                return new VirtualResource(new URL(descriptorPath));
            } catch (MalformedURLException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            // The checks run in order (exists, is a regular file, readable), so the exception
            // names the first condition that fails.
            File descriptorFile = new File(descriptorPath);
            if (!descriptorFile.exists()) {
                throw new FileNotFoundException("Deployment descriptor file does not exist: "+descriptorFile);
            }
            if (!descriptorFile.isFile()) {
                throw new FileNotFoundException("Deployment descriptor is not a file: "+descriptorFile);
            }
            if (!descriptorFile.canRead()) {
                throw new IOException("Deployment descriptor file is unreadable: "+descriptorFile);
            }
            return new VirtualResource(descriptorFile);
        }
    }

    private static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    private static boolean isOsgiPath(String path) {
        // The match is case-sensitive, so "OSGI:x" is handled as a URL or file path instead.
        return path.startsWith(OSGI_RESOURCE_PREFIX);
    }
}
