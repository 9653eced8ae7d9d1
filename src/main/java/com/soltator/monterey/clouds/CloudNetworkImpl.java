/*
 * Tracks one cloud network described by a stored memento, talking to the network's management web
 * API to cache its status and deployed application name, deploy environments and applications, and
 * shut it down. refresh makes two web calls, stores the results and tells the networks executive
 * only when either value changed; deployApplication calls refresh afterwards. Shutdown and kill
 * load a provider-specific deployment service by the memento's provider id, shut the network down
 * with the primary account, then unregister it; discard only unregisters it. Status strings begin
 * with a STATUS display text followed by a timestamp, which getCachedIsReachable relies on.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.logging.Logger;

public class CloudNetworkImpl implements CloudNetwork {

    private static final Logger LOG = Loggers.getLogger(CloudNetworkImpl.class);

    private final CloudNetworkMemento memento;

    private final CloudNetworksExecutive cloudNetworksExecutive;

    private final CloudEnvironmentsExecutive cloudEnvironmentsExecutive;

    private final CloudAccountsExecutive cloudAccountsExecutive;

    /**
     * Set only by refresh, so both fields stay null until its first call.
     */
    private String status;
    private String appName;

    /**
     * Shared by fetchAppName and isNetworkActive to build their Gson instances.
     */
    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();

    private final GsonSerializer gsonSerializer = new GsonSerializer(classloadingContext);

    public CloudNetworkImpl(CloudNetworkMemento memento, CloudNetworksExecutive cloudNetworksExecutive, CloudEnvironmentsExecutive cloudEnvironmentsExecutive, CloudAccountsExecutive cloudAccountsExecutive) {
        this.memento = memento;
        this.cloudNetworksExecutive = cloudNetworksExecutive;
        this.cloudEnvironmentsExecutive = cloudEnvironmentsExecutive;
        this.cloudAccountsExecutive = cloudAccountsExecutive;
    }

    @Override
    public NetworkId getId() {
        return memento.getNetworkSummary().getNetworkId();
    }

    @Override
    public String getDisplayName() {
        // For example, app name "shop" gives "<id> - shop", while null or "" (what fetchAppName
        // returns when nothing is deployed) gives "<id> - (no app deployed)".
        return getId()+" - "+(appName!=null && !appName.equals("") ? appName : "(no app deployed)");
    }

    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return memento.getNetworkSummary();
    }

    @Override
    public void refresh() {
        // Each fetch makes its own request; unreachable URLs, bad credentials and server errors
        // come back as status text or an empty name, not as exceptions.
        String newStatus = fetchSatus();
        String newAppName = fetchAppName();

        // Null-safe comparison: on the first refresh the old status is null and the new one is
        // not, so changed is true. Because the status carries a timestamp, two refreshes at
        // different formatted times also count as changed.
        boolean changed = (status!=null ? !status.equals(newStatus) : newStatus!=null)
                || (appName!=null ? !appName.equals(newAppName) : newAppName != null);

        // The cache is updated before notifying, so a listener that reads getCachedStatus sees the
        // new value.
        status = newStatus;
        appName = newAppName;

        if (changed) {
            cloudNetworksExecutive.notifyOfChange();
        }
    }
    
    @Override
    public String getCachedStatus() {
        return status;
    }
    
    @Override
    public boolean getCachedIsReachable() {
        // Prefix test on the cached text, e.g. "up (at ...)" gives true, "server error (at ...)"
        // gives false, and null before any refresh gives false.
        return status!=null && status.startsWith(MontereyNetworkSummaryImpl.STATUS.UP.displayText());
    }

    @Override
    public void killNetwork() throws IOException {
        // TODO Check that the network is down, and if not then kill? To avoid user error

        doShutdownNetwork(false);
    }

    @Override
    public void shutdownNetwork() throws IOException {
        // A graceful shutdown is refused while the management API reports any node; killNetwork
        // skips this check. Exceptions from the node query propagate.
        if (isNetworkActive()) {
            throw new IllegalStateException("Network "+getNetworkSummary()+" is active so cannot be shutdown");
        }
        doShutdownNetwork(true);
    }

    private void doShutdownNetwork(boolean graceful) throws IOException {
        // The graceful flag only changes this log wording; both paths make the same
        // shutdownNetwork call.
        LOG.info((graceful ? "Shutting down" : "Killing")+" network: network="+getNetworkSummary()+"; cloudEnvironment="+memento.getCloudEnvironmentId());

        // The lookup returns null when loading fails, because it catches runtime exceptions, so
        // null must be checked here.
        DeploymentServiceFactory factory = CloudUtils.loadDeploymentServiceFactory(memento.getProviderId());

        if (factory == null) throw new IllegalStateException("Cloud-provider-specific service cannot be found for '"+memento.getProviderId()+"'");

        DeploymentService deploymentService = factory.newDeploymentService();

        // The account is looked up by id in the executive's map; if it is absent, null is passed
        // on to the provider.
        CloudAccount primaryAccount = cloudAccountsExecutive.getAccounts().get(memento.getPrimaryAccountId());
        deploymentService.shutdownNetwork(memento.getCustomMemento(), primaryAccount);

        // Unregistering happens only after the provider call returns, so an IOException leaves the
        // network registered.
        cloudNetworksExecutive.removeNetwork(this);
    }

    @Override
    public void discardNetwork() {
        // Unlike shutdown, nothing is sent to the provider or the network; it is only removed from
        // the executive.
        LOG.info("Discarding network: network="+getNetworkSummary()+"; cloudEnvironment="+memento.getCloudEnvironmentId());

        // FIXME Needs to hit a deprovisioning handler in Dmn1 to say we want to veto future work etc.

        cloudNetworksExecutive.removeNetwork(this);
    }

    @Override
    public void deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentDto) {
        // Explicit check so the error names the network and environment instead of failing inside
        // the proxy.
        if (cloudEnvironmentDto == null) {
            throw new NullPointerException("Cannot deploy cloud-environment, because DTO not available: network="+getNetworkSummary()+"; environment="+memento.getCloudEnvironmentId());
        }
        
        LOG.info("Deploying cloud-environment to "+getNetworkSummary()+": "+cloudEnvironmentDto);
        // Deployment calls use a proxy with an explicit timeout, unlike the read-only proxies in
        // fetchAppName and isNetworkActive.
        DeploymentWebProxy deployer = newDeploymentWebProxy(getNetworkSummary());

        deployer.deployCloudEnvironment(cloudEnvironmentDto);
    }

    @Override
    public boolean deployApplication(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {
        LOG.info("Deploying application to "+getNetworkSummary()+": descriptor="+descriptor+"; bundles="+bundles.getBundleIds());

        DeploymentWebProxy deployer = newDeploymentWebProxy(getNetworkSummary());
        // The refresh afterwards updates the cached app name and status and may notify the
        // executive; the deploy result is returned whatever the refresh finds.
        boolean result = deployer.deployApplication(descriptor, bundles);
        refresh();

        return result;
    }

    private DeploymentWebProxy newDeploymentWebProxy(MontereyNetworkSummary networkSummary) {
        // 300*1000 gives 300000, passed to the proxy as its timeout.
        int DEPLOY_TIMEOUT = 300*1000;
        
        // URL and credentials are read from the memento's current summary.
        URL webApiUrl = getNetworkSummary().getManagementUrl();
        CredentialsConfig credentials = getNetworkSummary().getWebApiAdminCredentials();
        
        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        GsonSerializer gsonSerializer = new GsonSerializer(classLoadingContext);

        return new DeploymentWebProxy(webApiUrl, gsonSerializer.getGson(), credentials, DEPLOY_TIMEOUT);
    }
    
    /** will return empty string if no application deployed */ 
    private String fetchAppName() {
        // Starting from "" means an absent descriptor and every caught failure both yield the
        // empty string.
        String result = "";
        try {
            MontereyNetworkSummary networkSummary = getNetworkSummary();
            DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(networkSummary.getManagementUrl().toString(), gsonSerializer.getGson(), networkSummary.getWebApiAdminCredentials());

            MontereyDeploymentDescriptor deploymentDescriptor = deploymentWebProxy.getApplicationDeploymentDescriptor();
            if (deploymentDescriptor != null) {
                result = deploymentDescriptor.getName();
            }
        } catch (UrlUnreachableException e) {
            //Obtaining name failed, but that's OK. Keep result empty.
        } catch (InvalidCredentialsException e) {
            //Obtaining name failed, but that's OK. Keep result empty.
        } catch (HttpServerException e) {
            //Obtaining name failed, but that's OK. Keep result empty.
        }
        return result;
    }

    private String fetchSatus() {
        // Formatted once before the request and appended to every outcome, e.g. "down (at ...)".
        String timeStamp = " (at "+DateFormat.getDateTimeInstance().format(System.currentTimeMillis())+")";

        try {
            MontereyNetworkSummary networkSummary = getNetworkSummary();
            PingWebProxy pingWebProxy = new PingWebProxy(networkSummary.getManagementUrl().toString(), networkSummary.getWebApiAdminCredentials());
            // A ping that answers false is reported as down, the same as an unreachable URL.
            return (pingWebProxy.ping() ? MontereyNetworkSummaryImpl.STATUS.UP.displayText() : MontereyNetworkSummaryImpl.STATUS.DOWN.displayText()) + timeStamp;

        } catch (UrlUnreachableException e) {
            return MontereyNetworkSummaryImpl.STATUS.DOWN.displayText() + timeStamp;

        } catch (InvalidCredentialsException e) {
            return MontereyNetworkSummaryImpl.STATUS.INVALID_CREDENTIALS.displayText() + timeStamp;

        } catch (HttpServerException e) {
            return MontereyNetworkSummaryImpl.STATUS.SERVER_ERROR.displayText() + timeStamp;
        }
    }

    private boolean isNetworkActive() {
        MontereyNetworkSummary networkSummary = getNetworkSummary();

        GsonSerializer gsonSerializer = new GsonSerializer(classloadingContext);
        Gson gson = gsonSerializer.getGson();

        Dmn1NetworkInfoWebProxy webProxy = new Dmn1NetworkInfoWebProxy(networkSummary.getManagementUrl().toString(), gson, networkSummary.getWebApiAdminCredentials());
        // The network counts as active when the node list has at least one entry; an empty list
        // means inactive.
        return webProxy.getAllNodes().size() > 0;
    }

    @Override
    public CloudEnvironment getCloudEnvironment() {
        String envId = memento.getCloudEnvironmentId();
        // A null environment id gives null without consulting the environments executive.
        return (envId != null)?cloudEnvironmentsExecutive.getEnvironment(envId):null;
    }
}
