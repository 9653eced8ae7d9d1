/*
 * Provisions a management network on a machine reserved from a registry built from
 * account-supplied credentials and spreadsheet and worksheet names, driving the remote host over
 * ssh and scp. newNetwork reserves a machine, writes the ssh key and config files locally, copies
 * them to the machine's management node home directory, runs the start script, and polls the web
 * API until it answers. The returned memento carries the network summary and machine, which
 * shutdownNetwork reads back to run the kill script and then release the machine. Any failure
 * after reservation runs a rollback that does the same kill-and-release steps.
 */
package com.soltator.monterey.clouds.ssh;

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
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.machineregistry.googledoc.MachineRegistryInGoogleSpreadsheet;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.io.FileUtils;
import com.soltator.util.proc.ProcessExecutionFailureException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a network by using:
 * 
 * 1. a "machine registry" (at the moment this is a google doc spreadsheet)
 * to find/reserve machines
 * 
 * 2. to ssh to the "network machine".
 */
public class SshDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(SshDeploymentService.class);
    
    /**
     * The value is 60*1000, i.e. 60000; it is used both as the wait bound for the web API ping and
     * in the timeout error message.
     */
    private static final int TIMEOUT_FOR_NEW_NETWORK = 60*1000;
    
    @Override
    public boolean hasSpareCapacity() {
        // Always true; whether a machine is actually free only shows up when newNetwork asks the
        // registry for one.
        return true;
    }

    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // Unlike the other methods, this reads the provider properties through the account
        // memento, not getCloudAccountProperties.
        SshAccountConfig accountConf = new SshAccountConfig(account.getCloudAccountMemento().getProviderProperties());
        return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
    }

    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
        LOG.info("Shutting down monterey network "+rawMemento.getNetworkSummary());
        SshAccountConfig accountConf = new SshAccountConfig(primaryAccount.getCloudAccountProperties());
        // The cast only succeeds for mementos produced by newNetwork, which always returns
        // SshCustomNetworkMemento; any other memento type throws ClassCastException.
        SshCustomNetworkMemento memento = (SshCustomNetworkMemento) rawMemento;
        // Taken from the same environment variable newNetwork uses when reserving, so a release
        // from the same user account names the same user.
        String username = System.getenv("USER");

        MontereyMachine machine = memento.getMachine();
        // The process is killed before the machine is released; shutdownManagementNodeProcess logs
        // ssh failures instead of throwing, so the release still runs when the kill fails.
        shutdownManagementNodeProcess(accountConf, machine, memento.getNetworkSummary().getNetworkId());

        MachineRegistry machineRegistry = newMachineRegistryProxy(accountConf);
        machineRegistry.releaseMachine(username, machine);
    }

    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
        SshAccountConfig accountConf = new SshAccountConfig(primaryAccount.getCloudAccountProperties());
        MachineRegistry machineRegistry = newMachineRegistryProxy(accountConf);
        List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
        CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
        String username = System.getenv("USER"); // for registry - who is reserving a machine; not for ssh
        // The id is passed to the start script as both -networkId and -key, and the kill script is
        // later called with -key and the same id, which is how shutdown targets this process.
        NetworkId networkId = NetworkId.Factory.newId();
        
        LOG.info("Creating new monterey network "+networkId);
        
        MontereyMachine machine = machineRegistry.requestPublicMachine(username);
        String sshUsername = accountConf.getSshUsername();
        String sshKeyFile = null;
        // The key text is written into a new temp dir with mode 0700 and a file with mode 0600,
        // and the path is stored on accountConf. A rollback in this call reuses accountConf and so
        // reuses this file.
        if (accountConf.getSshKey() != null) {
            try {
                File tempDir = FileUtils.makeTempDirOnDisk("sshDeploymentService");
                FileUtils.chmod0700(tempDir);
                File keyfile = FileUtils.createFile(new File(tempDir, "id"), accountConf.getSshKey().getBytes());
                FileUtils.chmod0600(keyfile);
                accountConf.setSshKeyFile(keyfile);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            sshKeyFile = accountConf.getSshKeyFile().getPath();
        }
        SshableMachine.HostKeyChecking hostKeyChecking = SshableMachine.HostKeyChecking.YES; // the machine must be in known_hosts
        SshableMachine sshableMachine = new SshableMachine(machine.getSshAddress(), sshUsername, sshKeyFile, hostKeyChecking, machine.getSshPort());
        
        // listenHostname is null, and the keystore path set next is the remote path where the
        // https branch below copies the keystore.
        WebConfig web = new WebConfig(true, accountConf.getMontereyWebApiPort(), accountConf.getMontereyWebApiProtocol(), /*listenHostname*/null);
        web.setSslKeystore(machine.getManagementNodeHomeDir()+"/"+"conf/keystore");
        web.setSslKeystorePassword(accountConf.getMontereyWebApiSslKeystorePassword());
        web.setSslKeyPassword(accountConf.getMontereyWebApiSslKeyPassword());
        File webConf = DeploymentUtils.toWebConfFile(web);

        try {
            // copy "web-users.conf" to machine
            sshableMachine.executeScp(webUsersConfFile.getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/web-users.conf");
            
            // copy logging properties overrides
            if (accountConf.getLoggingFileOverride() != null) {
                // The same override file is installed under two remote names, once for the network
                // node logging and once as the general logging.properties.
                sshableMachine.executeScp(accountConf.getLoggingFileOverride().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/customized-network-node-logging.properties");
                sshableMachine.executeScp(accountConf.getLoggingFileOverride().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/logging.properties");
            }

            // copy web conf to machine
            sshableMachine.executeScp(webConf.getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/web.conf");
            
            // copy keystore (for https)
            if (accountConf.getMontereyWebApiProtocol().equals("https")) {
                // Only copied for the exact string "https"; for any other protocol the web config
                // still names conf/keystore, but nothing is sent there.
                sshableMachine.executeScp(accountConf.getMontereyWebApiSslKeystore().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/keystore");
            }
            
            // create the network machine process
            sshableMachine.executeSshAndLog(Arrays.asList(
                    machine.getManagementNodeHomeDir()+"/"+"scripts/osgi-management-node-start.sh",
                    "-address",
                    sshableMachine.getSshAddress(),
                    "-port",
                    Integer.toString(accountConf.getMontereyNodePort()),
                    "-networkId",
                    networkId.getId(),
                    "-key",
                    networkId.getId(),
                    "-webConfig",
                    machine.getManagementNodeHomeDir()+"/"+"conf/web.conf"
            ));

            URL managementUrl = new URL(accountConf.getMontereyWebApiProtocol()+"://"+machine.getSshAddress()+":"+accountConf.getMontereyWebApiPort());
            MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(networkId, managementUrl, /*credentials*/webApiAdminCredentials);
            
            // wait for it to be ready
            PingWebProxy pingWebProxy = new PingWebProxy(managementUrl.toString(), webApiAdminCredentials, 
                    (accountConf.getMontereyWebApiSslKeystore() != null) ? accountConf.getMontereyWebApiSslKeystore().getPath() : null, 
                    accountConf.getMontereyWebApiSslKeystorePassword());
            // waitForReachable returns false rather than throwing on timeout; the
            // IllegalStateException below is caught by the Throwable branch, which rolls back.
            boolean reachable = pingWebProxy.waitForReachable(TIMEOUT_FOR_NEW_NETWORK);
            if (!reachable) {
                throw new IllegalStateException("Management plane not reachable via web-api within "+TimeUtils.makeTimeString(TIMEOUT_FOR_NEW_NETWORK)+": url="+managementUrl);
            }
            
            LOG.info("Created new monterey network: "+networkSummary);
            // The machine is stored in the memento because shutdownNetwork gets no other way to
            // find which host to kill and release.
            return new SshCustomNetworkMemento(networkSummary, machine);
        } catch (ProcessExecutionFailureException e) {
            // Process failures are wrapped as IOException, IOExceptions are rethrown as they are,
            // and anything else is rethrown unchecked. Every branch first rolls back, so the
            // reserved machine is released.
            LOG.log(Level.WARNING, "Error creating monterey network", e);
            rollbackNewNetworkCreation(accountConf, machine, networkId, username, machineRegistry);
            throw new IOException("Error creating monterey network", e);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error creating monterey network", e);
            rollbackNewNetworkCreation(accountConf, machine, networkId, username, machineRegistry);
            throw e;
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Error creating monterey network", e);
            rollbackNewNetworkCreation(accountConf, machine, networkId, username, machineRegistry);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Builds a new registry each time from the account's credentials and sheet names; nothing is
     * cached between calls.
     */
    private MachineRegistry newMachineRegistryProxy(SshAccountConfig conf) {
        GoogleCredentials gCredentials = new GoogleCredentials(conf.getMachineRegistryUsername(), conf.getMachineRegistryPassword());
        String spreadsheetName = conf.getMachineRegistrySpreadsheetName();
        String worksheetName = conf.getMachineRegistryWorksheetName();
        
        return new MachineRegistryInGoogleSpreadsheet(gCredentials, spreadsheetName, worksheetName);
    }
    
    private void shutdownManagementNodeProcess(SshAccountConfig accountConf, MontereyMachine machine, NetworkId networkId) {
        String sshUsername = accountConf.getSshUsername();
        // A key file path is already set only when this accountConf passed through newNetwork, as
        // in rollback. shutdownNetwork builds a fresh config, so it falls through to the next
        // block and writes its own key copy.
        String sshKeyFile = accountConf.getSshKeyFile() != null ? accountConf.getSshKeyFile().getPath() : null;
        if (sshKeyFile == null && accountConf.getSshKey() != null) {
            try {
                File tempDir = FileUtils.makeTempDirOnDisk("sshDeploymentService");
                FileUtils.chmod0700(tempDir);
                File keyfile = FileUtils.createFile(new File(tempDir, "id"), accountConf.getSshKey().getBytes());
                FileUtils.chmod0600(keyfile);
                sshKeyFile = keyfile.getPath();
            } catch (IOException e) {
                // Failing to write the key is rethrown unchecked and is not caught below. In
                // rollback the finally block still releases the machine.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        SshableMachine.HostKeyChecking hostKeyChecking = SshableMachine.HostKeyChecking.YES; // the machine must be in known_hosts
        SshableMachine sshableMachine = new SshableMachine(machine.getSshAddress(), sshUsername, sshKeyFile, hostKeyChecking, machine.getSshPort());
        String killScript = machine.getManagementNodeHomeDir()+"/"+"scripts/management-node-kill.sh";
        
        try {
            sshableMachine.executeSshAndLog(Arrays.asList(
                    killScript,
                    "-key",
                    networkId.getId()));
        } catch (IllegalStateException e) {
            // The check uses toString, which includes the exception message. A kill whose target
            // is already gone is logged as a no-op rather than a warning.
            if (e.toString().contains("No such process")) {
                LOG.info("Management node process not running; termination is a no-op: networkId="+networkId+"; machine="+machine);
            } else {
                LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
            }
        } catch (ProcessExecutionFailureException e) {
            // Remote failures are logged and not rethrown, so callers proceed to release the
            // machine.
            LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
        }
    }
    
    private void rollbackNewNetworkCreation(SshAccountConfig accountConf, MontereyMachine machine, NetworkId networkId, String username, MachineRegistry machineRegistry) {
        try {
            shutdownManagementNodeProcess(accountConf, machine, networkId);
        } catch (ProcessExecutionFailureException e) {
            LOG.log(Level.WARNING, "Error cleaning up monterey network after failure to start: machine="+machine, e);
        } finally {
            // In a finally block so the reservation is released even when the shutdown step throws
            // an unchecked exception.
            machineRegistry.releaseMachine(username, machine);
        }
    }
}
