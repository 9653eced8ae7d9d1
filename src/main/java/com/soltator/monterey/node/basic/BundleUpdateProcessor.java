/*
 * Handles two control message types that install or uninstall OSGi bundles on a node. preAttach
 * takes the node's bundle manager, so the processor must be attached to a BasicNode before any
 * message is processed. An update message carries repeated symbolic-name and URL properties plus
 * one username and password; each URL is downloaded with digest authentication and installed under
 * the name at the same position. An uninstall message removes all bundles through the manager.
 * When the class-loading context is not an OSGi one, both messages are logged and ignored.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.WebApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleException;

/**
 * Processor for handling control (certainly management) messages of the form:
 * 
 * 	Monterey-Messagename: cloudsoft.monterey.bundle.update
 *  cloudsoft.monterey.bundle.update.username: user
 *  cloudsoft.monterey.bundle.update.password: pass
 *  cloudsoft.monterey.bundle.update.symbolicName: Echo
 *  cloudsoft.monterey.bundle.update.url: http://bundles.example/path/to/bundle.jar
 *  cloudsoft.monterey.bundle.update.symbolicName: Echo2
 *  cloudsoft.monterey.bundle.update.url: http://bundles.example/path/to/bundle2.jar
 *  
 * and
 * 
 * 	Monterey-Messagename: cloudsoft.monterey.bundle.uninstall
 * 
 * This will:
 * <ul>
 * 	<li>fetch the required bundle via the given URL, using digest authentication
 *      with the given username and password
 * 	</li>
 *  <li>install the bundle via Monterey BundleManager</li>
 *  <li>uninstall all bundles when the cloudsoft.monterey.bundle.uninstall message is received</li>
 * </ul>
 * 
 */
public class BundleUpdateProcessor implements MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BundleUpdateProcessor.class);
    
    /**
     * Realm used when authenticating the bundle download.
     */
    private static final String HTTP_REALM = "monterey-management";
    /**
     * Download timeout in milliseconds: 30 seconds.
     */
    private static final int FETCH_BUNDLE_TIMEOUT = 30*1000;
    
	private static final Collection<String> ACCEPTED_MESSAGES = Arrays.asList(
			"cloudsoft.monterey.bundle.update",
			"cloudsoft.monterey.bundle.uninstall"
	);
	
	private Node node;
	private BundleManager bundleManager;
	private final OsgiAwareClassLoadingContext classLoadingContext;
	
	public BundleUpdateProcessor(ClassLoadingContext classLoadingContext) {
	    // Keeps the context only when it is OSGi-aware and reports OSGi; null here later switches
	    // off both message types.
	    if (classLoadingContext instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)classLoadingContext).isOsgi()) {
	        this.classLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
	    } else {
	        this.classLoadingContext = null;
	    }
	}
	
	@Override
	public void preAttach(Node node) {
		this.node = node;

		// Assumes a BasicNode; any other Node type throws ClassCastException at attach time.
		bundleManager = ((BasicNode)node).getBundleManager();
	}
	
	@Override
	public void postDetach(Node node) {
		this.node = null;
	}
	
	@Override
	public boolean acceptsMessage(Message msg) {
		// Exact match of the message type against the two accepted names.
		return ACCEPTED_MESSAGES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
	}

	@Override
	public void processMessage(Message msg) {
		String type = BasicControlMessageFactory.INSTANCE.getType(msg);
		if ("cloudsoft.monterey.bundle.update".equals(type)) {
			// Get the attributes from the properties
			final List<String> bundleSymbolicNames;
			final List<String> bundleUrls;
			final String username;
			final String password;
			try {
				// Parse failures are rethrown as runtime exceptions, before the OSGi check, so a
				// malformed update fails even where bundles would be ignored.
				PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
				// getAll returns every value of a repeated key; the i-th name is paired with the
				// i-th URL, so the payload must list them in the same order.
				bundleSymbolicNames = props.getProperties().getAll("cloudsoft.monterey.bundle.update.symbolicName");
    			bundleUrls = props.getProperties().getAll("cloudsoft.monterey.bundle.update.url");
    			username = props.getProperty("cloudsoft.monterey.bundle.update.username");
    			password = props.getProperty("cloudsoft.monterey.bundle.update.password");
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
			
			if (classLoadingContext == null) {
			    LOG.warning("Ignoring bundle update at "+node+"; not running OSGi; bundles="+bundleUrls);
			    return;
			}

			if (LOG.isLoggable(Level.INFO)) LOG.info("Installing bundles at "+node+": bundles="+bundleUrls);

			// Driven by the URL count. A failed download or install for one bundle is reported via
			// node.error and the loop moves on to the next.
			for (int i = 0; i < bundleUrls.size(); i++) {
			    String bundleSymbolicName = bundleSymbolicNames.get(i);
			    String bundleUrl = bundleUrls.get(i);
    			try {
    			    // The downloaded stream goes straight to the bundle manager.
    			    bundleManager.installBundle(bundleSymbolicName, fetchBundle(bundleUrl, username, password));
    			} catch (BundleException e) {
    			    node.error("Exception trying to install bundle: "+bundleUrl, e);
    			} catch (IOException e) {
                    node.error("Exception trying to read bundle: "+bundleUrl, e);
                }
			}
			
		} else if ("cloudsoft.monterey.bundle.uninstall".equals(type)) {
		    if (classLoadingContext == null) {
                LOG.warning("Ignoring bundle-uninstall at "+node+"; not running OSGi");
                return;
		    }
		    if (LOG.isLoggable(Level.INFO)) LOG.info("Uninstalling bundles at "+node);
		    bundleManager.uninstallAllBundles();
		}
	}
	
	private InputStream fetchBundle(String bundleUrl, String username, String password) throws IOException {
		URL url = new URL(bundleUrl);
		
		// URLs without an explicit port report -1; use the protocol's default then
		int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
		String base = url.getProtocol()+"://"+url.getHost()+":"+port;
		// A new client per bundle: the base is the server root, while query below fetches the full
		// URL.
		WebApiClient util = new WebApiClient(base, username, password, HTTP_REALM, AuthenticationMethod.DIGEST, FETCH_BUNDLE_TIMEOUT);
		
		// A malformed URL throws MalformedURLException, an IOException, so the caller reports it
		// as a read error.
		return util.query(url);
	}

}
