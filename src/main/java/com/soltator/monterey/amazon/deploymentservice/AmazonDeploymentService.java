/*
 * Deploys and tears down an EC2-hosted network whose management node runs on a single launched
 * instance. newNetwork binds an EC2 client to the location's region, finds the configured image
 * and launches a tagged instance. It waits for SSH, copies the web, credential, logging and
 * keystore files over, starts the node in the background and waits until its web API answers a
 * ping. Any failure after launch terminates the instance before the error propagates. The returned
 * memento keeps the region and instance id that shutdownNetwork later uses to terminate that same
 * instance.
 */
package com.soltator.monterey.amazon.deploymentservice;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Tag;
import com.soltator.monterey.amazon.AwsUtils;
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
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class AmazonDeploymentService implements DeploymentService {

	private static final Logger LOG = Loggers.getLogger(AmazonDeploymentService.class);
	
	private static final int MANAGEMENT_NODE_START_TIMEOUT = 300000; //5 minutes
	
	/**
	 * Looks up the named region through the new client, then points the client at that region's
	 * endpoint; the lookup must come first because the endpoint is read from the returned Region.
	 */
	private AmazonEC2Client newEc2Client(String regionName, AWSCredentials awsCredentials) {
		AmazonEC2Client result = new AmazonEC2Client(awsCredentials);
		Region regionForManagementNode = AwsUtils.findRegion(result, regionName);
		result.setEndpoint(regionForManagementNode.getEndpoint());
		return result;
	}
	
	/**
	 * Always true: no capacity check is made before a network is created.
	 */
	@Override
	public boolean hasSpareCapacity() {
		return true;
	}
	
	/**
	 * Converts the account's provider properties to an AmazonAccountConfig and wraps the resource
	 * provisioner configuration it generates.
	 */
	@Override
	public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
		AmazonAccountConfig accountConf = new AmazonAccountConfig(account.getCloudAccountMemento().getProviderProperties());
		return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
	}

	@Override
	public CloudNetworkCustomMemento newNetwork(
			MontereyLocation primaryLocation, 
			CloudAccount primaryAccount, 
			CloudEnvironment cloudEnvironment) {
		
	    // The location's provider id serves as the EC2 region name and is also the key for the
	    // per-region key pair and SSH key file maps used below.
	    String regionName = primaryLocation.getProviderLocationId();
	    AmazonAccountConfig conf = new AmazonAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		AmazonEC2Client ec2Client = newEc2Client(regionName, conf.getAwsCredentials());

		// web users configuration and admin credentials
		List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
		File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
		CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);

		// A fresh id per call; it tags the instance and is passed to the start script as both the
		// network id and the key.
		NetworkId networkId = NetworkId.Factory.newId();
		
		// Get the image for the management node
		Region region = AwsUtils.findRegion(ec2Client, primaryLocation.getProviderLocationId());
		Image image = AwsUtils.findDesiredImage(ec2Client, region, conf.getMontereyImageName(), conf.getMontereyImageVersion(), conf.getMontereyImageOwner());
		// A missing image stops creation before any instance is launched, so there is nothing to
		// clean up.
		if (image == null) throw new IllegalStateException("Image not found in region "+region+" with name '"+conf.getMontereyImageName()+"', version "+conf.getMontereyImageVersion().toFullString());

		//Can be supplied via cloud-init or on bash prompt
	    String userData = "export AWS_ACCESS_KEY_ID="+conf.getAwsCredentials().getAWSAccessKeyId()+"\n"+
	            "export AWS_SECRET_ACCESS_KEY="+conf.getAwsCredentials().getAWSSecretKey()+"\n"; 
		
	    // Setup tags for node 
	    List<Tag> tags = AwsUtils.createTags(networkId.getId(), AwsUtils.NodeType.MANAGEMENT_NODE, AwsUtils.getVersion(image));

	    // Run the management node
	    Instance instance = AwsUtils.runInstance(
	            ec2Client, 
	            image.getImageId(), 
	            conf.getKeypairsForRegions().get(regionName),
	            conf.getInstanceType(),
                new String(Base64.encodeBase64(userData.getBytes())),
                tags, 
                conf.getSecurityGroup());

	    // Copy the configuration files to it, and start the management node there
	    try {
			// Everything from here is inside the try, so any failure, including the two
			// unreachability checks, reaches the catch that terminates the launched instance.
			File sshFile = conf.getSshKeyFilesForRegions().get(primaryLocation.getProviderLocationId());
			SshableMachine sshableInstance = new SshableMachine(instance.getPublicDnsName(), "root", sshFile, SshableMachine.HostKeyChecking.NO, 0);

			// Checks SSH reachability with a 300-second limit and a 5-second interval; a false
			// result becomes an exception.
			PollingCheck sshCheck = new PollingCheck(
					new MachineIsReachableCheck(sshableInstance),
					TimeUnit.SECONDS.toMillis(300),
					TimeUnit.SECONDS.toMillis(5));
			boolean sshReachable = sshCheck.startPolling();
			if (!sshReachable)
				throw new IllegalStateException("Instance not reachable over SSH within 5mins: machine="+sshableInstance+"; instanceId="+instance.getInstanceId());

			// Appends the launch user data, the two AWS credential export lines sent
			// base64-encoded, to root's profile, which the start command sources so the node
			// process sees them.
			sshableInstance.executeSshAndLog(Arrays.asList("curl http://169.254.169.254/latest/user-data >> /root/.bash_profile"));
			sshableInstance.executeScp(webUsersConfFile.getPath(), "/home/monterey/monterey-management-node/conf/web-users.conf");
			// The keystore path set here is the remote path the keystore is copied to below, so
			// web.conf refers to the file on the instance.
			WebConfig web = new WebConfig(true, conf.getMontereyWebApiPort(), conf.getMontereyWebApiProtocol(), null);
			web.setSslKeystore("/home/monterey/monterey-management-node/conf/keystore");
			web.setSslKeystorePassword(conf.getMontereyWebApiSslKeystorePassword());
			web.setSslKeyPassword(conf.getMontereyWebApiSslKeyPassword());

			File webConf = DeploymentUtils.toWebConfFile(web);
			
			// An optional logging override is uploaded under two names, replacing both the
			// management node and the customized network node logging files.
			if (conf.getLoggingFileOverride() != null) {
			    sshableInstance.executeScp(conf.getLoggingFileOverride().getPath(), "/home/monterey/monterey-management-node/conf/logging.properties");
			    sshableInstance.executeScp(conf.getLoggingFileOverride().getPath(), "/home/monterey/monterey-management-node/conf/customized-network-node-logging.properties");
			}
			
			sshableInstance.executeScp(webConf.getPath(), "/home/monterey/monterey-management-node/conf/web.conf");
			
			// The keystore is copied only for https; the protocol must not be null here.
			if (conf.getMontereyWebApiProtocol().equals("https")) {
			    sshableInstance.executeScp(conf.getMontereyWebApiSslKeystore().getPath(), "/home/monterey/monterey-management-node/conf/keystore");
			}
			
			// The trailing & backgrounds the script with its output sent to remote-launch.log, so
			// this call returns without waiting; readiness is confirmed by the web API ping below.
			sshableInstance.executeSshAndLog(Arrays.asList(
			        "source /root/.bash_profile;"+
					"/home/monterey/monterey-management-node/scripts/osgi-management-node-start.sh "+
					"-address "+instance.getPublicDnsName()+" "+
					"-port "+conf.getMontereyNodePort()+" "+
					"-networkId "+networkId.getId()+" "+
					"-key "+networkId.getId()+" "+
					"-webConfig /home/monterey/monterey-management-node/conf/web.conf >" +
					"/home/monterey/monterey-management-node/log/remote-launch.log &"));

			// Wait until the management node's web-api is reachable
			URL managementUrl = new URL(conf.getMontereyWebApiProtocol()+"://"+instance.getPublicDnsName()+":"+conf.getMontereyWebApiPort());
			MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(
					networkId, 
					managementUrl, 
					webApiAdminCredentials);
			
			// Built before the readiness wait but returned only after the ping succeeds.
			AmazonCustomNetworkMemento memento = new AmazonCustomNetworkMemento(
					networkSummary, 
					instance.getPublicDnsName(), 
					region.getRegionName(), 
					instance.getInstanceId());
			// A null keystore path is passed when none is configured.
			PingWebProxy pingProxy = new PingWebProxy(
					networkSummary.getManagementUrl().toString(), 
					networkSummary.getWebApiAdminCredentials(), 
                    conf.getMontereyWebApiSslKeystore() != null ? conf.getMontereyWebApiSslKeystore().getPath() : null, 
                    conf.getMontereyWebApiSslKeystorePassword());
			
			boolean reachable = pingProxy.waitForReachable(300000);
			if (!reachable)
				throw new IllegalStateException("Management plane not reachable via web-api within 5mins: url="+networkSummary.getManagementUrl());

			LOG.info("Created new monterey network: "+networkSummary);
			
			return memento;
	    } catch (Exception e) {
	    	LOG.log(Level.WARNING, "Error creating monterey network", e);
	    	// Termination errors are only logged, so the original creation failure is what
	    	// propagates.
	    	try {
	    		AwsUtils.terminateInstance(ec2Client, instance.getInstanceId());
	    	} catch (Exception e2) {
	    		LOG.log(Level.WARNING, "Error terminating instance "+instance.getInstanceId(), e2);
	    	}
	    	throw ExceptionUtils.throwRuntime("Error creating monterey network", e);
	    }
	}
	
	@Override
	public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
		LOG.info("Shutting down monterey network "+rawMemento.getNetworkSummary().getNetworkId());
		
		// Only mementos created by newNetwork work here; any other memento type fails this cast
		// with ClassCastException.
		AmazonCustomNetworkMemento memento = (AmazonCustomNetworkMemento) rawMemento;
		AmazonAccountConfig conf = new AmazonAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		// Uses the region stored at creation, so the client targets the region where the instance
		// was launched.
		AmazonEC2Client ec2Client = newEc2Client(memento.region, conf.getAwsCredentials());
	    AwsUtils.terminateInstance(ec2Client, memento.instanceId);
	}
}
