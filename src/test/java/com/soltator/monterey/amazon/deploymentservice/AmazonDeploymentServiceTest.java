package com.soltator.monterey.amazon.deploymentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.AmazonServiceException;
import com.soltator.monterey.amazon.AmazonProvider;
import com.soltator.monterey.amazon.Ec2Loopback;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.stubs.ec2.Ec2StandIn;

import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A network whose management node runs on an instance of the EC2 stand-in (this machine, over
 * ssh on loopback), started from the image's home by the existing ssh steps.
 */
public class AmazonDeploymentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Ec2Loopback ec2;

    @Before
    public void setUp() throws Exception {
        Ec2Loopback.assumeMachine();
        ec2 = new Ec2Loopback(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // JUnit still runs @After when an assumption fails in @Before; ec2 is then still null,
        // which this check allows for.
        if (ec2 != null) ec2.stop();
    }

    private static CloudEnvironment newEnvironment() {
        CloudEnvironmentMemento memento = new CloudEnvironmentMemento("environment-1");
        memento.setWebCredentials(Collections.singletonList(new UserCredentialsConfig("admin", "admin-password", "admin")));
        // One admin web credential is the only setting; the other constructor arguments are null.
        return new CloudEnvironmentImpl(memento, null, null, null, null);
    }

    private static CloudAccount newAccount(Properties props) {
        CloudAccountMemento memento = new CloudAccountMemento("aws-account");
        memento.setProviderId(AmazonProvider.PROVIDER_ID);
        memento.setProviderProperties(props);
        return new CloudAccountImpl(memento, null);
    }

    @Test
    public void testCreatesNetworkOnAnInstanceAndShutdownTerminatesIt() throws Exception {
        CloudAccount account = newAccount(ec2.accountProperties());
        // Registers the services before the factory lookup on the next line, which finds the
        // service by provider id outside an OSGi framework.
        Activator.registerServicesOutsideOsgi();
        DeploymentService deployment = CloudUtils.loadDeploymentServiceFactory(AmazonProvider.PROVIDER_ID).newDeploymentService();

        AmazonCustomNetworkMemento network = (AmazonCustomNetworkMemento) deployment.newNetwork(Ec2Loopback.location("aws-ec2", Ec2Loopback.REGION), account, newEnvironment());
        Ec2StandIn.InstanceInfo instance = ec2.ec2.getInstances().iterator().next();
        assertEquals(instance.instanceId, network.instanceId);
        assertEquals("running", instance.getState());
        // The instance is tagged "Network Id" with the new network's id, which ties the instance
        // to the network.
        assertEquals(network.getNetworkSummary().getNetworkId().getId(), instance.tags.get("Network Id"));
        // Proves the management node came up on the instance: its web API answers at the summary's
        // URL with the summary's admin credentials.
        assertTrue(new PingWebProxy(network.getNetworkSummary().getManagementUrl().toString(), network.getNetworkSummary().getWebApiAdminCredentials()).ping());

        deployment.shutdownNetwork(network, account);
        // The state is read straight after shutdown, so the test expects "shutting-down" here
        // rather than "terminated".
        assertEquals("shutting-down", instance.getState());
    }

    @Test
    public void testWrongCredentialsAreRefusedWithEc2sError() throws Exception {
        Properties props = ec2.accountProperties();
        props.setProperty("CREDENTIAL", "wrong");
        try {
            new AmazonDeploymentService().newNetwork(Ec2Loopback.location("aws-ec2", Ec2Loopback.REGION), newAccount(props), newEnvironment());
            fail();
        } catch (AmazonServiceException e) {
            assertEquals("AuthFailure", e.getErrorCode());
        }
        // The failed call must leave no instance behind.
        assertTrue(ec2.ec2.getInstances().isEmpty());
    }

    @Test
    public void testRegionWithoutTheImageFails() throws Exception {
        try {
            // EMPTY_REGION has a security group but no image, so the failure is the image lookup,
            // and its message must name that region.
            new AmazonDeploymentService().newNetwork(Ec2Loopback.location("aws-ec2", Ec2Loopback.EMPTY_REGION), newAccount(ec2.accountProperties()), newEnvironment());
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Image not found in region") && e.getMessage().contains(Ec2Loopback.EMPTY_REGION));
        }
    }
}
