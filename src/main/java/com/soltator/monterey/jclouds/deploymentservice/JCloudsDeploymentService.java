/*
 * Sets up and tears down a Monterey network's management node on an instance that jclouds creates,
 * and holds static helpers that the network-node provisioner also uses. newNetwork opens a compute
 * context and boots the instance through createNode. It waits for ssh with waitForReachable,
 * copies the web-users, web, logging and keystore files by scp, runs the start script, and then
 * polls the web API until it answers. Any failure after the instance exists destroys it, and the
 * context is closed on every path. shutdownNetwork destroys the instance recorded in the memento;
 * protected hooks let subclasses change the hostname snippet, a pre-start statement and the image
 * pattern type.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.amazon.checks.MachineIsReachableCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FileUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.Template;
import org.jclouds.domain.Credentials;
import org.jclouds.scriptbuilder.domain.OsFamily;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

/**
 * Creates a network's management node on a node that jclouds creates at the provider of the
 * account (one node per network, in the group "monterey-manager-&lt;networkId&gt;"), from the
 * Monterey image, which has the management node's home at
 * {@link JCloudsAccountConfig#MONTEREY_HOME}/monterey-management-node. The configuration goes
 * over scp and the start script runs over ssh, as the node's login user with the key jclouds
 * made for it (or the account's private key if jclouds has none). Shutting the network down
 * destroys the node.
 * <p>
 * Subclasses say how a node finds its public hostname, what to run before the start script, and
 * whether the image pattern matches names or descriptions.
 */
public class JCloudsDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(JCloudsDeploymentService.class);

    /**
     * The management node's install directory on the image; every scp target and the start script
     * are under it.
     */
    public static final String MANAGEMENT_HOME = JCloudsAccountConfig.MONTEREY_HOME+"/monterey-management-node";

    /**
     * One limit shared by the ssh wait and the web-API ping; each waits up to 5 minutes on its
     * own.
     */
    private static final long REACHABLE_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    @Override
    public boolean hasSpareCapacity() {
        // Always true: network creation is never refused for lack of capacity.
        return true;
    }

    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // Unlike newAccountConfig, this does not fill the access keys from the cloud identity; the
        // config is only used to produce the provisioning settings.
        JCloudsAccountConfig conf = new JCloudsAccountConfig(account.getCloudAccountMemento().getProviderProperties());
        return new ProvisioningConfigDto(conf.generateResourceProvisionerConf());
    }

    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation location, CloudAccount account, CloudEnvironment cloudEnvironment) throws IOException {
        // Access keys fall back to the cloud identity and credential when the account leaves them
        // unset.
        JCloudsAccountConfig conf = newAccountConfig(account);

        List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        // The web users are written to an encrypted conf file for upload; the web-API admin among
        // them supplies the credentials for the reachability ping and the network summary.
        File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
        CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);

        // A new network id names the group and goes to the start script both as the network id and
        // as its key.
        NetworkId networkId = NetworkId.Factory.newId();
        String providerLocationId = location.getProviderLocationId();

        // A new context for each call; the finally block closes it whether or not the network
        // comes up.
        ComputeServiceContext context = conf.getCloudConfig().newComputeServiceContext();
        try {
            ComputeService computeService = context.getComputeService();
            // If this throws, there is no instance yet, so the catch blocks below, which destroy
            // the node, are not reached.
            NodeMetadata node = createNode(computeService, conf, providerLocationId, "monterey-manager-"+networkId.getId().toLowerCase(), getImagePatternType());
            // The public address if the instance has one, otherwise its private one; it becomes
            // the host of the management URL.
            String publicAddress = publicAddressOf(node);
            LOG.info("Created node for management node of network "+networkId+": node="+node.getId()+"; address="+publicAddress);

            try {
                SshableMachine machine = newSshableMachine(node, conf);
                // Blocks for up to 5 minutes before any scp, because the instance may still be
                // booting.
                waitForReachable(machine);

                machine.executeScp(webUsersConfFile.getPath(), MANAGEMENT_HOME+"/conf/web-users.conf");
                // The web config listens on the account's web-API port and protocol; its keystore
                // path is where the keystore is uploaded below when the protocol is https.
                WebConfig web = new WebConfig(true, conf.getMontereyWebApiPort(), conf.getMontereyWebApiProtocol(), null);
                web.setSslKeystore(MANAGEMENT_HOME+"/conf/keystore");
                web.setSslKeystorePassword(conf.getMontereyWebApiSslKeystorePassword());
                web.setSslKeyPassword(conf.getMontereyWebApiSslKeyPassword());
                machine.executeScp(DeploymentUtils.toWebConfFile(web).getPath(), MANAGEMENT_HOME+"/conf/web.conf");
                // The same logging override is installed for the management node and as the
                // customised logging for network nodes.
                if (conf.getLoggingFileOverride() != null) {
                    machine.executeScp(conf.getLoggingFileOverride().getPath(), MANAGEMENT_HOME+"/conf/logging.properties");
                    machine.executeScp(conf.getLoggingFileOverride().getPath(), MANAGEMENT_HOME+"/conf/customized-network-node-logging.properties");
                }
                if ("https".equals(conf.getMontereyWebApiProtocol())) {
                    machine.executeScp(conf.getMontereyWebApiSslKeystore().getPath(), MANAGEMENT_HOME+"/conf/keystore");
                }

                // The start script gets the node's own address (a shell snippet from the subclass
                // hook), the node port and the network id, and writes its output to
                // remote-launch.log.
                Statement start = Statements.exec(MANAGEMENT_HOME+"/scripts/osgi-management-node-start.sh"
                        +" -address "+customScriptSnippetForHostnameRetrieval(node)
                        +" -port "+conf.getMontereyNodePort()
                        +" -networkId "+networkId.getId()
                        +" -key "+networkId.getId()
                        +" -webConfig "+MANAGEMENT_HOME+"/conf/web.conf"
                        +" > "+MANAGEMENT_HOME+"/log/remote-launch.log");
                Statement custom = customStatementInRunApp(conf);
                // A subclass statement, if there is one, runs before the start script in the same
                // rendered UNIX script, which is sent as a single ssh command.
                Statement script = (custom != null) ? Statements.newStatementList(custom, start) : start;
                machine.executeSshAndLog(Collections.singletonList(script.render(OsFamily.UNIX)));

                URL managementUrl = new URL(conf.getMontereyWebApiProtocol()+"://"+publicAddress+":"+conf.getMontereyWebApiPort());
                MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(networkId, managementUrl, webApiAdminCredentials);
                // Pings with the admin credentials, plus the local keystore path and password when
                // a keystore is configured.
                PingWebProxy pingProxy = new PingWebProxy(managementUrl.toString(), webApiAdminCredentials,
                        conf.getMontereyWebApiSslKeystore() != null ? conf.getMontereyWebApiSslKeystore().getPath() : null,
                        conf.getMontereyWebApiSslKeystorePassword());
                // The network only counts as created once its web API answers; a timeout throws,
                // and that destroys the instance.
                if (!pingProxy.waitForReachable(REACHABLE_TIMEOUT)) {
                    throw new IllegalStateException("Management plane not reachable via web-api within 5mins: url="+managementUrl);
                }
                LOG.info("Created new monterey network: "+networkSummary);
                // The memento keeps the instance id that shutdownNetwork later destroys.
                return new JCloudsCustomNetworkMemento(publicAddress, providerLocationId, node.getId(), networkSummary);

            } catch (RuntimeException e) {
                // Runtime and I/O failures are handled the same way: the instance is destroyed and
                // the original exception is rethrown, so no instance outlives a failed creation.
                LOG.log(Level.WARNING, "Error creating monterey network; destroying node "+node.getId(), e);
                computeService.destroyNode(node.getId());
                throw e;
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error creating monterey network; destroying node "+node.getId(), e);
                computeService.destroyNode(node.getId());
                throw e;
            }
        } finally {
            context.close();
        }
    }

    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount account) throws IOException {
        // The cast needs a memento that this class's newNetwork produced.
        JCloudsCustomNetworkMemento memento = (JCloudsCustomNetworkMemento) rawMemento;
        LOG.info("Shutting down monterey network "+memento.getNetworkSummary().getNetworkId()+": destroying node "+memento.instanceId);

        JCloudsAccountConfig conf = newAccountConfig(account);
        ComputeServiceContext context = conf.getCloudConfig().newComputeServiceContext();
        try {
            // Only the management instance is destroyed, by the id taken from the memento.
            context.getComputeService().destroyNode(memento.instanceId);
        } finally {
            context.close();
        }
    }

    private JCloudsAccountConfig newAccountConfig(CloudAccount account) {
        JCloudsAccountConfig conf = new JCloudsAccountConfig(account.getCloudAccountMemento().getProviderProperties());
        // Values from the config come first; the cloud identity and credential only fill keys that
        // are null.
        if (conf.getPublicAccessKey() == null) conf.setPublicAccessKey(conf.getCloudConfig().getIdentity());
        if (conf.getSecretAccessKey() == null) conf.setSecretAccessKey(conf.getCloudConfig().getCredential());
        return conf;
    }

    /**
     * Creates one node in the group, at that location of the provider, from the account's image.
     * 
     * @throws IllegalStateException if the location has no such image, or the node fails to start
     */
    public static NodeMetadata createNode(ComputeService computeService, JCloudsAccountConfig conf, String providerLocationId, String group, JCloudsAccountConfig.ImagePatternType patternType) {
        Template template;
        try {
            // The boolean tells newTemplate to match the image pattern against descriptions
            // instead of names.
            template = conf.getCloudConfig().newTemplate(computeService, providerLocationId, patternType == JCloudsAccountConfig.ImagePatternType.DESCRIPTION);
        } catch (NoSuchElementException e) {
            // The message names the image id when one is configured, otherwise the pattern, so it
            // shows which selection rule applied.
            throw new IllegalStateException("No image for location '"+providerLocationId+"' of provider "+conf.getCloudConfig().getProvider()
                    +" matching "+(conf.getCloudConfig().getImageId() != null ? "id "+conf.getCloudConfig().getImageId() : "pattern '"+conf.getCloudConfig().getImagePattern()+"'")
                    +": "+e.getMessage(), e);
        }
        try {
            // Asks for exactly one node and returns the first one in the result.
            return computeService.createNodesInGroup(group, 1, template).iterator().next();
        } catch (RunNodesException e) {
            // RunNodesException is checked, so it is rethrown unchecked with the location and
            // provider in the message.
            throw ExceptionUtils.throwRuntime("Failed to create node at "+providerLocationId+" of provider "+conf.getCloudConfig().getProvider(), e);
        }
    }

    public static String publicAddressOf(NodeMetadata node) {
        // Prefers a public address and falls back to a private one; with neither the instance
        // can't be reached, so this throws.
        if (!node.getPublicAddresses().isEmpty()) return node.getPublicAddresses().iterator().next();
        if (!node.getPrivateAddresses().isEmpty()) return node.getPrivateAddresses().iterator().next();
        throw new IllegalStateException("Node "+node.getId()+" has no address");
    }

    /**
     * The node as reached over ssh: its address and login port, as its login user (root if
     * jclouds names none), with the private key jclouds holds for it, or else the account's.
     */
    public static SshableMachine newSshableMachine(NodeMetadata node, JCloudsAccountConfig conf) {
        Credentials credentials = node.getCredentials();
        // Falls back to ROOT_USERNAME when jclouds gives no login identity.
        String user = (credentials != null && credentials.identity != null) ? credentials.identity : JCloudsAccountConfig.ROOT_USERNAME;
        // The jclouds credential is used as the key only if it contains PRIVATE KEY, as a PEM key
        // does; a password or a missing credential falls back to the account's ssh key, which can
        // also be null.
        String key = (credentials != null && credentials.credential != null && credentials.credential.contains("PRIVATE KEY")) ? credentials.credential : conf.getSshPrivateKey();
        File keyFile = null;
        if (key != null) {
            try {
                // The key is written to a temporary file because ssh reads keys from disk; mode
                // 0600 is set because OpenSSH refuses private keys that other users can read.
                keyFile = FileUtils.makeTempFileOnDisk("jclouds-node-key", key.getBytes());
                FileUtils.chmod0600(keyFile);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        return new SshableMachine(publicAddressOf(node), user, keyFile, SshableMachine.HostKeyChecking.NO, node.getLoginPort());
    }

    public static void waitForReachable(SshableMachine machine) {
        // Checks every 5 seconds for up to REACHABLE_TIMEOUT, which is at most about 60 attempts.
        PollingCheck sshCheck = new PollingCheck(new MachineIsReachableCheck(machine), REACHABLE_TIMEOUT, TimeUnit.SECONDS.toMillis(5));
        if (!sshCheck.startPolling()) {
            throw new IllegalStateException("Machine not reachable over ssh within 5mins: machine="+machine);
        }
    }

    /**
     * Shell text that gives the node's public hostname on the node itself: here its first public
     * address as jclouds knows it.
     */
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
        // The returned text is put unquoted into the start command, so a subclass can return a
        // shell expression that is evaluated on the node.
        return publicAddressOf(node);
    }

    /**
     * Run on the node before the management node's start script; null for nothing.
     */
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        // By default nothing extra runs before the start script.
        return null;
    }

    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        // By default management nodes match the image pattern against names, while the
        // network-node provisioner asks for descriptions.
        return JCloudsAccountConfig.ImagePatternType.NAME;
    }
}
