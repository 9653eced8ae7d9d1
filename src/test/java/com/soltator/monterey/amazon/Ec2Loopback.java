package com.soltator.monterey.amazon;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static org.junit.Assume.assumeTrue;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.provisioning.basic.SshLoopback;
import com.soltator.stubs.ec2.Ec2EndpointRedirect;
import com.soltator.stubs.ec2.Ec2StandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Properties;

/**
 * For the tests on EC2: the EC2 stand-in on loopback, whose instances are this machine over the
 * sshd of .ci/sshd.sh, with the region {@link #REGION} holding the Monterey image (its homes laid
 * out as the build lays out target/homes) and the region {@link #EMPTY_REGION} holding none. The
 * AWS SDK's default endpoint goes to the stand-in while it runs.
 */
public class Ec2Loopback {

    public static final String REGION = "us-east-1";
    public static final String EMPTY_REGION = "eu-west-1";
    public static final String ACCESS_KEY = "AKIASTANDIN";
    public static final String SECRET_KEY = "stand-in-secret";
    public static final String IMAGE_NAME = "com.soltator.monterey";
    public static final String IMAGE_OWNER = "123456789012";

    public final Ec2StandIn ec2;
    public final File privateKey;

    /**
     * Skips the calling test unless there is an sshd of .ci/sshd.sh, this runs as root (the
     * instances' port 22), and /home/monterey is free for the image.
     */
    public static void assumeMachine() throws IOException {
        SshLoopback.assumeSshd();
        // Compares the JVM's user.name with "root"; any other user skips the test.
        assumeTrue("instances need root (port 22)", "root".equals(System.getProperty("user.name")));
        // Passes when nothing is at the home path, or only a symbolic link is there; with
        // NOFOLLOW_LINKS a dangling link still counts as a link and passes, while a real directory
        // or file skips the test.
        assumeTrue("/home/monterey is taken", !Files.exists(new File(Ec2StandIn.MONTEREY_HOME).toPath(), LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(new File(Ec2StandIn.MONTEREY_HOME).toPath()));
        boolean free;
        // Probes the port by binding it and closing at once through try-with-resources; any
        // IOException, whether the port is in use or binding is not permitted, counts as taken.
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 22));
            free = true;
        } catch (IOException e) {
            free = false;
        }
        assumeTrue("127.0.0.1:22 is taken", free);
    }

    public Ec2Loopback(File dir) throws Exception {
        ec2 = new Ec2StandIn(new File(dir, "ec2"));
        ec2.addCredentials(ACCESS_KEY, SECRET_KEY);
        ec2.addRegion(REGION);
        ec2.addRegion(EMPTY_REGION);
        System.setProperty(Ec2EndpointRedirect.ENDPOINT_PROPERTY, ec2.getEndpoint());

        File image = new File(dir, "image");
        // in the nodes' OSGi framework the AWS SDK comes from the class path, which has the redirect
        String javaOpts = "-D"+Ec2EndpointRedirect.ENDPOINT_PROPERTY+"="+ec2.getEndpoint()
                +" -Dorg.osgi.framework.bootdelegation=sun.*,com.sun.management,com.amazonaws.* -Dorg.osgi.framework.bundle.parent=app"
                +" --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED"; // for jclouds, as the README says
        // the image has the management node's home under the name the deployment service uses
        SshLoopback.layOutHome(image, "monterey-manager-node", javaOpts).renameTo(new File(image, "monterey-management-node"));
        // The log directory is made under the new name, after the rename, so it sits in the home
        // that the deployment service uses.
        new File(image, "monterey-management-node/log").mkdirs();
        // The network node home sits beside the management home in the same image directory, with
        // the same JVM options.
        SshLoopback.layOutHome(image, "monterey-network-node", javaOpts);
        // Only REGION gets the image, under a name beginning with IMAGE_NAME and with IMAGE_OWNER
        // as owner, which are the values that accountProperties and the jclouds account search by.
        ec2.addImage(REGION, "ami-3201", IMAGE_NAME+"/3.2.1", IMAGE_NAME+"/3.2.1 Monterey", IMAGE_OWNER, image);
        ec2.addSecurityGroup(REGION, "monterey");
        // EMPTY_REGION gets the security group too, so a lookup there can fail only for want of
        // the image.
        ec2.addSecurityGroup(EMPTY_REGION, "monterey");

        // The key file and key pair are both named "monterey." plus the region, e.g.
        // "monterey.us-east-1".
        privateKey = new File(dir, "monterey."+REGION);
        Files.write(privateKey.toPath(), ec2.createKeyPair(REGION, "monterey."+REGION).getBytes(StandardCharsets.UTF_8));
        // Clears read permission for everyone, then grants it back to the owner only, since ssh
        // refuses a private key that others can read.
        privateKey.setReadable(false, false);
        privateKey.setReadable(true, true);
        ec2.setSshd(SshLoopback.port(), new File(new File(SshLoopback.keyFile()).getParentFile(), "authorized_keys"));
    }

    public void stop() {
        System.clearProperty(Ec2EndpointRedirect.ENDPOINT_PROPERTY);
        ec2.stop();
    }

    /** The account properties of aws-ec2, for both regions, with a free web API port. */
    public Properties accountProperties() throws IOException {
        Properties props = new Properties();
        props.setProperty("IDENTITY", ACCESS_KEY);
        props.setProperty("CREDENTIAL", SECRET_KEY);
        props.setProperty("IMAGE_NAME", IMAGE_NAME);
        props.setProperty("INSTANCE_TYPE", "m1.small");
        props.setProperty("SECURITY_GROUP", "monterey");
        // Both regions get the same key, the one created in REGION; no key pair is ever made in
        // EMPTY_REGION.
        for (String region : new String[] {REGION, EMPTY_REGION}) {
            props.setProperty("SSH_KEY_FILE."+region, privateKey.getPath());
            props.setProperty("SSH_KEY."+region, new String(Files.readAllBytes(privateKey.toPath()), StandardCharsets.UTF_8));
        }
        // The web API port is fixed now to a port that is free at this moment, while the node and
        // hub ports stay at "0".
        props.setProperty("MONTEREY_WEB_API_PORT", Integer.toString(freePort()));
        props.setProperty("MONTEREY_NODE_PORT", "0");
        props.setProperty("MONTEREY_HUB_LPP_PORT", "0");
        return props;
    }

    /**
     * The location id joins provider and region with a dot, e.g. location("aws-ec2", REGION) gives
     * "aws-ec2.us-east-1", and the provider also serves as the provisioner id.
     */
    public static MontereyLocation location(String provider, String region) {
        return new MontereyLocationBuilder(provider+"."+region).withProvider(provider).withProviderLocationId(region)
                .withMontereyProvisionerId(provider).build();
    }
}
