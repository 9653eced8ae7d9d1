/*
 * Wraps the EC2 calls that pick an AMI, look up regions and instances, launch and terminate
 * instances, and build their tags. AMI selection splits each image name at its first "/" into a
 * product name and a version, and keeps the highest version that lies in the requested range. A
 * launch requests exactly one instance, then blocks twice through PollingCheck: first until
 * InstanceRunningCheck sees the running state, then until PublicHostnameAvailableCheck sees a
 * public DNS name. Only after both waits are the tags applied, and the caller gets the refreshed
 * instance from the second wait.
 */
package com.soltator.monterey.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.soltator.monterey.amazon.checks.Check;
import com.soltator.monterey.amazon.checks.InstanceRunningCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
import com.soltator.monterey.amazon.checks.PublicHostnameAvailableCheck;
import com.soltator.util.Loggers;
import com.soltator.util.versioning.VersionNumber;
import com.soltator.util.versioning.VersionNumberRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AwsUtils {

    private static final Logger LOG = Loggers.getLogger(AwsUtils.class);

    /**
     * Only the first occurrence splits the name, so "product/1.2" gives name "product" and version
     * string "1.2", while "a/b/c" gives name "a" and version string "b/c".
     */
    private static final String IMAGE_VERSION_SEPARATOR = "/";
    
    /**
     * Tag keys written by createTags; the node type value is the namespaced label, not the bare
     * enum label.
     */
    private static final String NODE_TYPE_KEY = "Node Type";
    private static final String NETWORK_ID_KEY = "Network Id";
    private static final String VERSION_KEY = "Version";
    
    public enum NodeType {
        MANAGEMENT_NODE("ManagementNode"),
        NETWORK_NODE("NetworkNode");
        
        private String label;
        
        private NodeType(String label) {
            this.label = label;
        }
        
        /**
         * The label is namespaced. For example MANAGEMENT_NODE gives
         * "com.soltator.monterey.ManagementNode".
         */
        public String getLabel() {
            return "com.soltator.monterey."+label;
        }
    }
    
    /**
     * 
     * Determine which AMI to use. Currently find latest version number available of the desired product.
     * 
     * @param client
     * @param region - The region we're considering; for logging
     * @param desiredName - Desired AMI name to filter by
     * @param desiredVersion - Desired AMI version range to filter by
     * @param desiredOwner - Owner to restrict the image search to, if non-blank
     * 
     * @return AMI Image details, or null if could not find matching version
     */
    public static Image findDesiredImage(AmazonEC2Client client, Region region, String desiredName, VersionNumberRange desiredVersion, String desiredOwner) {
        // Best match so far; both stay null until the first in-range versioned image is seen, so
        // null is also the result when nothing matches.
        Image image = null;
        VersionNumber imageVersion = null;
        
        DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest();
        // A null, empty or whitespace-only owner (for example "  ") adds no owner filter, so
        // images from every visible owner are scanned.
        if (desiredOwner != null && desiredOwner.trim().length() > 0) {
            describeImagesRequest.withOwners(desiredOwner);
        }
        DescribeImagesResult describeImages = client.describeImages(describeImagesRequest);
        for (Image contender : describeImages.getImages()) {
            ImageNameAndVersion contenderNameAndVersion = new ImageNameAndVersion(contender);
            String contenderName = contenderNameAndVersion.getName();
            
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("Image: image="+contender+"; fullName="+contender.getName()+"; parsedName="+contenderName);
            
            // A null desiredName throws NullPointerException here, while an image with a null name
            // gives a null contenderName and is simply skipped.
            if (desiredName.equals(contenderName)) {
                VersionNumber contenderVersion = contenderNameAndVersion.getVersionNumber();
                
                // Names with no separator give a null version and are dropped, but a version that
                // fails to parse comes back as VersionNumber.DEFAULT and still goes through the
                // range check.
                if (contenderVersion == null) {
                    LOG.info("AWS region '"+region+"' contains matching unversioned AMI "+contender.getImageId()+" named '"+contenderName+"' discarding");
                    continue;
                } else if (!desiredVersion.contains(contenderVersion)) {
                    LOG.info("AWS region '"+region+"' contains incompatible version AMI "+contender.getImageId()+" named '"+contenderName+"' version "+contenderVersion);
                    continue;
                }
                
                if (imageVersion == null) {
                    LOG.info("AWS region '"+region+"' contains first matching AMI "+contender.getImageId()+" named '"+contenderName+"' version "+contenderVersion);
                    image = contender;
                    imageVersion = contenderVersion;
                } else {
                    // Only a strictly greater version replaces the current choice, so among equal
                    // versions the first one in the describeImages order wins; for versions 1.0,
                    // 1.2, 1.2 the first 1.2 is kept.
                    if (contenderVersion.compareTo(imageVersion) > 0) {
                        LOG.info("AWS region '"+region+"' contains better matching AMI "+contender.getImageId()+" named '"+contenderName+"' version "+contenderVersion+", discarding "+image);
                        image = contender;
                        imageVersion = contenderVersion;
                    } else {
                        LOG.info("AWS region '"+region+"' contains worse matching version AMI "+contender.getImageId()+" named "+contenderName+" version "+contenderVersion+", but prefer "+image);
                    }
                }                
            }
        }
        return image;
    }
    
    /**
     * Expects exactly one reservation holding exactly one instance and throws
     * IllegalStateException with the counts otherwise; PublicHostnameAvailableCheck uses this to
     * refresh its snapshot.
     */
    public static Instance findInstance(AmazonEC2 client, String instanceId) {
        DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(instanceId);
        DescribeInstancesResult describedInstances = client.describeInstances(request);
        List<Reservation> reservations = describedInstances.getReservations();
        if (reservations.size() != 1) throw new IllegalStateException("Describe instance "+instanceId+" returned "+reservations.size()+" reservations ("+reservations+")");

        List<Instance> instances = reservations.get(0).getInstances();
        if (instances.size() != 1) throw new IllegalStateException("Should have got 1 instance, but got:" + instances.size() + " instead ("+instances+")");
        Instance instance = instances.get(0);
        return instance;
        
    }
    
    /**
     * Looks up the amazon region with the given name.
     * 
     * @param client
     * @param desiredRegion - name of the region to find
     * @return the AWS region, or null if no matching region could be found
     */
    public static Region findRegion(AmazonEC2Client client, String desiredRegion) {
        // Linear scan with an exact, case-sensitive match on the region name; a null desiredRegion
        // throws NullPointerException on the first region.
        DescribeRegionsResult regionsResult = client.describeRegions();
        for (Region region : regionsResult.getRegions()) {
            if (desiredRegion.equals(region.getRegionName())) {
                return region;
            }
        }
        return null;
    }

    public static Instance runInstance(AmazonEC2 client, String imageId, String keyName, String instanceType, String securityGroup) {
        // No user data and no tags, so the launch skips the tagging step.
        return runInstance(client, imageId, keyName, instanceType, null, null, securityGroup);
    }
    
    public static Instance runInstance(AmazonEC2 client, String imageId, String keypairId, String instanceType, String userData, List<Tag> tags, String securityGroup) {
        LOG.info("Launching amazon instance: imageId="+imageId+"; keypairId="+keypairId+"; instanceType="+instanceType+"; securityGroup="+securityGroup+"; tags="+tags);
        // The keypairId argument is sent as the key name, and min and max count of 1 make one call
        // start one instance, which the size check below enforces.
        RunInstancesResult result = client.runInstances(new RunInstancesRequest()
                .withImageId(imageId)
                .withKeyName(keypairId)
                .withInstanceType(instanceType)
                .withUserData(userData)
                .withSecurityGroups(securityGroup)
                .withMinCount(1)
                .withMaxCount(1));

        List<Instance> instances = result.getReservation().getInstances();
        if (instances.size() != 1) throw new IllegalStateException("Should have got 1 instance, but got:" + instances.size() + " instead");
        Instance instance = instances.get(0);
        LOG.info("Running new instance id="+instance+"; type="+instanceType+"; ami="+imageId);

        // The order matters: the hostname wait starts only once the instance is running, and its
        // result replaces the launch snapshot so the returned instance carries the public DNS
        // name. If either wait throws, the instance is left running and untagged.
        waitForInstanceRunning(client, instance);
        instance = waitForPublicHostname(client, instance);
        if (tags != null && !tags.isEmpty()) {
            tagInstance(client, instance, tags);
        }
        return instance;
    }

    /**
     * Node type and network id are always added and version only when non-null; the USER
     * environment variable becomes a "Username" tag unless it is unset, empty or "root", so
     * USER=deploy adds Username=deploy.
     */
    public static List<Tag> createTags(String networkId, NodeType nodeType, VersionNumber versionNumber) {
        List<Tag> tags = new ArrayList<Tag>();
        tags.add(new Tag(NODE_TYPE_KEY, nodeType.getLabel()));
        tags.add(new Tag(NETWORK_ID_KEY, networkId));
        if (versionNumber != null) {
            tags.add(new Tag(VERSION_KEY, versionNumber.toString()));
        }
        String user = System.getenv("USER");
        if (user != null && !"root".equals(user) && !user.isEmpty()) {
            tags.add(new Tag("Username", user));
        }
        return tags;
    }
    
    private static void waitForInstanceRunning(AmazonEC2 client, Instance instance) {
        // Allows 600 s in 5 s steps; the deadline is fixed when PollingCheck is built. An
        // IllegalStateException from InstanceRunningCheck.poll for a state other than pending or
        // running escapes straight through.
        PollingCheck pollingCheck = new PollingCheck(new InstanceRunningCheck(client, instance), TimeUnit.SECONDS.toMillis(600), TimeUnit.SECONDS.toMillis(5));
        boolean running = pollingCheck.startPolling();
        if (!running) throw new IllegalStateException("Instance [" + instance.getInstanceId() + "] is not running after 10mins");
    }

    private static Instance waitForPublicHostname(AmazonEC2 client, Instance instance) {
        Check<Instance> hostnameAvailableCheck = new PublicHostnameAvailableCheck(client, instance);
        // This 300 s window starts only after the running wait ends, so a launch can block for
        // about 15 minutes in total.
        PollingCheck pollingCheck = new PollingCheck(hostnameAvailableCheck, TimeUnit.SECONDS.toMillis(300), TimeUnit.SECONDS.toMillis(5));
        boolean running = pollingCheck.startPolling();
        if (!running) {
            throw new IllegalStateException("Instance [" + instance.getInstanceId() + "] has no dns name after 5mins");
        }
        // The end state is the instance most recently fetched by findInstance, not the one passed
        // in.
        return hostnameAvailableCheck.getEndState();
    }

    private static void tagInstance(AmazonEC2 client, Instance instance, List<Tag> tags) {
        // Applies every tag to this single instance id in one request.
        client.createTags(
                new CreateTagsRequest(
                        Collections.singletonList(instance.getInstanceId()), 
                        tags));
    }

    public static InstanceStateChange terminateInstance(AmazonEC2Client client, String instanceId) {
        // Terminates one id and requires exactly one state change back, which is returned so the
        // caller can read the previous and current states.
        TerminateInstancesResult result = client.terminateInstances(new TerminateInstancesRequest().withInstanceIds(instanceId));
        List<InstanceStateChange> terminatingInstances = result.getTerminatingInstances();
        if (terminatingInstances.size() != 1) throw new IllegalStateException("Should have got 1 terminating instance, but got:" + terminatingInstances.size() + " instead");
        return terminatingInstances.get(0);
    }
    
    /**
     * Parses an image name lazily; the name and version are cached after the first successful
     * parse.
     */
    private static class ImageNameAndVersion {
        private final Image image;
        private String cachedName;
        private VersionNumber cachedVersion;
        
        ImageNameAndVersion(Image image) {
            this.image = image;
        }
        
        String getName() {
            if (cachedName != null) {
                return cachedName;
            } else if (image.getName() == null) {
                return null;
            } else {
                String fullName = image.getName();
                int versionIndex = fullName.indexOf(IMAGE_VERSION_SEPARATOR);
                
                cachedName = (versionIndex >= 0) ? fullName.substring(0, versionIndex) : fullName;

                return cachedName;
            }
        }
        
        VersionNumber getVersionNumber() {
            if (cachedVersion != null) {
                return cachedVersion;
            } else if (image.getName() == null) {
                return null;
            } else {
                String fullName = image.getName();
                int versionIndex = fullName.indexOf(IMAGE_VERSION_SEPARATOR);
                String versionStr = (versionIndex >= 0) ? fullName.substring(versionIndex + IMAGE_VERSION_SEPARATOR.length()) : null;
                try {
                    // A parse failure is logged at WARNING and replaced by VersionNumber.DEFAULT,
                    // so a malformed version still competes in findDesiredImage; a null version
                    // string (no separator) is not cached and is recomputed on each call.
                    cachedVersion = (versionStr != null) ? new VersionNumber(versionStr) : null;
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.WARNING, "Invalid image version number '"+versionStr+"' in '"+fullName+"', defaulting to "+VersionNumber.DEFAULT, e);
                    cachedVersion = VersionNumber.DEFAULT;
                }
                return cachedVersion;
            }
        }
    }

    /**
     * Uses the same "/" split, so it returns null for unnamed or unversioned images and
     * VersionNumber.DEFAULT for unparsable versions.
     */
    public static VersionNumber getVersion(Image image) {
        return new ImageNameAndVersion(image).getVersionNumber();
    }
}
