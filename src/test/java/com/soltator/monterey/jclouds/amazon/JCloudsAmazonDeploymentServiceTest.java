package com.soltator.monterey.jclouds.amazon;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.amazon.Ec2Loopback;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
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
 * A network whose management node runs on a node that jclouds' aws-ec2 provider creates on the EC2
 * stand-in (this machine, over ssh on loopback).
 */
public class JCloudsAmazonDeploymentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Ec2Loopback ec2;

    @Before
    public void setUp() throws Exception {
        // The assumption comes before the constructor, so ec2 stays null on a skipped test, which
        // tearDown checks.
        Ec2Loopback.assumeMachine();
        ec2 = new Ec2Loopback(tmp.getRoot());
    }

    @After
    public void tearDown() {
        if (ec2 != null) ec2.stop();
    }

    private CloudAccount newAccount() throws Exception {
        Properties props = new Properties();
        props.setProperty("PROVIDER", "aws-ec2");
        props.setProperty("IDENTITY", Ec2Loopback.ACCESS_KEY);
        props.setProperty("CREDENTIAL", Ec2Loopback.SECRET_KEY);
        props.setProperty("IMAGE_OWNER", Ec2Loopback.IMAGE_OWNER);
        props.setProperty("JCLOUDS_PROP_PROPERTY.aws-ec2.endpoint", ec2.ec2.getEndpoint());
        // Only the web API port is fixed to a free port; the node port is "0".
        props.setProperty("MONTEREY_WEB_API_PORT", Integer.toString(freePort()));
        props.setProperty("MONTEREY_NODE_PORT", "0");
        CloudAccountMemento memento = new CloudAccountMemento("jclouds-account");
        memento.setProviderId("jclouds-aws-ec2");
        memento.setProviderProperties(props);
        return new CloudAccountImpl(memento, null);
    }

    @Test
    public void testCreatesNetworkOnANodeAndShutdownDestroysIt() throws Exception {
        CloudEnvironmentMemento environment = new CloudEnvironmentMemento("environment-1");
        environment.setWebCredentials(Collections.singletonList(new UserCredentialsConfig("admin", "admin-password", "admin")));
        CloudAccount account = newAccount();
        Activator.registerServicesOutsideOsgi();
        // The factory is looked up by the Activator's jclouds id after registering services
        // outside OSGi.
        DeploymentService deployment = CloudUtils.loadDeploymentServiceFactory(Activator.JCLOUDS_AWS_EC2_MONTEREY_PROVIDER_ID).newDeploymentService();

        // The location is built with provider "jclouds-aws-ec2", giving the location id
        // "jclouds-aws-ec2.us-east-1".
        CloudNetworkCustomMemento network = deployment.newNetwork(Ec2Loopback.location("jclouds-aws-ec2", Ec2Loopback.REGION), account,
                new CloudEnvironmentImpl(environment, null, null, null, null));
        MontereyNetworkSummary summary = network.getNetworkSummary();
        assertTrue(new PingWebProxy(summary.getManagementUrl().toString(), summary.getWebApiAdminCredentials()).ping());
        Ec2StandIn.InstanceInfo instance = ec2.ec2.getInstances().iterator().next();
        // The web API is pinged before this line, so the instance must already be running.
        assertEquals("running", instance.getState());

        deployment.shutdownNetwork(network, account);
        // Unlike the SDK-based test, which sees "shutting-down", this one expects "terminated" as
        // soon as shutdownNetwork returns.
        assertEquals("terminated", instance.getState());
    }
}
