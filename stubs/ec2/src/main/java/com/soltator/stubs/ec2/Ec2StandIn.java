/*
 * STAND-IN, for tests and examples only: a small local EC2 (the EC2 Query API over plain HTTP on
 * 127.0.0.1), since the real service commands real machines and can't be had here. It is not the
 * real service and is not part of the product.
 */
package com.soltator.stubs.ec2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for Amazon EC2: it keeps the regions, images, key pairs, security groups, instances
 * and tags it is asked for, answering the EC2 Query API (form-encoded {@code Action=...} requests
 * signed with signature version 2, XML responses in the namespace of the request's version) on
 * one loopback port per region; the first region's port is also the main endpoint
 * ({@link #getEndpoint()}). Requests are checked against the credentials given with
 * {@link #addCredentials}: an unknown access key or a wrong signature is refused with EC2's
 * {@code AuthFailure} (HTTP 401).
 * <p>
 * Its instances are this machine, reached as 127.0.0.1 through the local sshd given with
 * {@link #setSshd}: an instance is pending when launched and running from the next look at it on.
 * While any instance runs, 127.0.0.1:22 is forwarded to that sshd (as root only; if the port is
 * taken, ssh on 22 reaches whatever is there), the public key of each running instance's key pair
 * is in the sshd's authorized-keys file, and the instance's image is at /home/monterey (a link to
 * the image's folder given with {@link #addImage}; only when /home/monterey is not there already,
 * or is such a link). A login with a key-pair key runs the command with curl pointed (through
 * curl's own config) at this stand-in's instance metadata in place of 169.254.169.254: user-data,
 * public-hostname and instance-id of the instance launched last. Terminating the last running
 * instance takes all of that away again.
 */
public class Ec2StandIn {

    private static final Logger LOG = Logger.getLogger(Ec2StandIn.class.getName());

    public static final String PUBLIC_ADDRESS = "127.0.0.1";
    public static final String MONTEREY_HOME = "/home/monterey";

    public static class ImageInfo {
        final String imageId, name, description, ownerId;
        final File content;
        ImageInfo(String imageId, String name, String description, String ownerId, File content) {
            this.imageId = imageId;
            this.name = name;
            this.description = description;
            this.ownerId = ownerId;
            this.content = content;
        }
    }

    public static class KeyPairInfo {
        final String name, fingerprint, publicKey;
        KeyPairInfo(String name, String fingerprint, String publicKey) {
            this.name = name;
            this.fingerprint = fingerprint;
            this.publicKey = publicKey;
        }
    }

    /** An instance as the stand-in keeps it. */
    public static class InstanceInfo {
        public final String instanceId, region, imageId, keyName, instanceType, userData, reservationId;
        public final List<String> groups;
        public final Map<String, String> tags = new LinkedHashMap<String, String>();
        public final Date launchTime = new Date();
        volatile String state = "pending";
        InstanceInfo(String instanceId, String region, String imageId, String keyName, String instanceType, String userData, List<String> groups, String reservationId) {
            this.instanceId = instanceId;
            this.region = region;
            this.imageId = imageId;
            this.keyName = keyName;
            this.instanceType = instanceType;
            this.userData = userData;
            this.groups = groups;
            this.reservationId = reservationId;
        }
        public String getState() {
            return state;
        }
    }

    private class Region {
        final String name;
        final HttpServer server;
        final Map<String, ImageInfo> images = new LinkedHashMap<String, ImageInfo>();
        final Map<String, KeyPairInfo> keyPairs = new LinkedHashMap<String, KeyPairInfo>();
        final Map<String, String> securityGroups = new LinkedHashMap<String, String>(); // name -> description
        Region(String name, HttpServer server) {
            this.name = name;
            this.server = server;
        }
        String endpoint() {
            return "http://"+PUBLIC_ADDRESS+":"+server.getAddress().getPort();
        }
    }

    private final File workDir;
    private final Map<String, String> credentials = new LinkedHashMap<String, String>();
    private final Map<String, Region> regions = new LinkedHashMap<String, Region>();
    private final Map<String, InstanceInfo> instances = new LinkedHashMap<String, InstanceInfo>();
    private final AtomicInteger ids = new AtomicInteger(0x1000);
    private HttpServer metadataServer;
    private int sshdPort;
    private File authorizedKeys;
    private ServerSocket forwarder;

    /**
     * @param workDir where it keeps its key files, the login wrapper and curl's config
     */
    public Ec2StandIn(File workDir) throws IOException {
        this.workDir = workDir;
        workDir.mkdirs();
        metadataServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(PUBLIC_ADDRESS), 0), 0);
        metadataServer.createContext("/", this::handleMetadata);
        metadataServer.setExecutor(Executors.newCachedThreadPool());
        metadataServer.start();
    }

    public synchronized void addCredentials(String accessKeyId, String secretKey) {
        credentials.put(accessKeyId, secretKey);
    }

    /** Adds a region, answering on a port of its own from now on. */
    public synchronized String addRegion(String name) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(PUBLIC_ADDRESS), 0), 0);
        final Region region = new Region(name, server);
        server.createContext("/", exchange -> handleApi(region, exchange));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        regions.put(name, region);
        return region.endpoint();
    }

    /** The main endpoint: that of the first region. */
    public synchronized String getEndpoint() {
        return regions.values().iterator().next().endpoint();
    }

    /**
     * An image in that region; content is the folder that stands for the image's
     * /home/monterey.
     */
    public synchronized void addImage(String region, String imageId, String name, String description, String ownerId, File content) {
        regions.get(region).images.put(imageId, new ImageInfo(imageId, name, description, ownerId, content));
    }

    public synchronized void addSecurityGroup(String region, String name) {
        regions.get(region).securityGroups.put(name, name);
    }

    /**
     * As the API's CreateKeyPair: a new RSA key pair of that name in the region; returns the
     * private key (PEM).
     */
    public String createKeyPair(String region, String name) throws IOException {
        File key = new File(workDir, "key-"+region+"-"+name.replaceAll("[^A-Za-z0-9._-]", "_")+"-"+ids.incrementAndGet());
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-C", name, "-f", key.getPath());
        String privateKey = new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8);
        String publicKey = new String(Files.readAllBytes(new File(key.getPath()+".pub").toPath()), StandardCharsets.UTF_8).trim();
        // The fingerprint is the MD5 digest of the public key with its "MD5:" prefix cut off,
        // while EC2 gives key pairs it creates a SHA-1 digest of the private key (MD5 of the
        // public key is what it gives imported keys).
        String fingerprint = run("ssh-keygen", "-l", "-E", "md5", "-f", key.getPath()+".pub").split(" ")[1].replace("MD5:", "");
        synchronized (this) {
            regions.get(region).keyPairs.put(name, new KeyPairInfo(name, fingerprint, publicKey));
        }
        return privateKey;
    }

    /** Where its instances' sshd listens, and that sshd's authorized-keys file. */
    public synchronized void setSshd(int port, File authorizedKeysFile) {
        this.sshdPort = port;
        this.authorizedKeys = authorizedKeysFile;
    }

    public synchronized Collection<InstanceInfo> getInstances() {
        return new ArrayList<InstanceInfo>(instances.values());
    }

    /** Terminates what runs, then stops answering. */
    public void stop() {
        synchronized (this) {
            for (InstanceInfo instance : instances.values()) {
                if (!instance.state.equals("terminated")) {
                    instance.state = "terminated";
                }
            }
            updateMachine();
            for (Region region : regions.values()) {
                region.server.stop(0);
            }
        }
        metadataServer.stop(0);
    }

    // ---- the API ----

    private void handleApi(Region region, HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseForm((query != null ? query+"&" : "")+body);
            String action = params.get("Action");
            // A request without Version is answered as version 2011-05-15 here, whereas EC2
            // refuses it for the missing parameter.
            String version = params.containsKey("Version") ? params.get("Version") : "2011-05-15";
            String host = exchange.getRequestHeaders().getFirst("Host");
            String failure = checkSignature(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(), params);
            if (failure != null) {
                sendError(exchange, 401, "AuthFailure", failure);
                return;
            }
            String result;
            synchronized (this) {
                result = perform(region, action, params, version);
            }
            LOG.fine("EC2 stand-in "+region.name+": "+action);
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<"+action+"Response xmlns=\"http://ec2.amazonaws.com/doc/"+version+"/\">"
                    +"<requestId>"+UUID.randomUUID()+"</requestId>"+result+"</"+action+"Response>");
        } catch (Ec2Error e) {
            sendError(exchange, 400, e.code, e.getMessage());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "EC2 stand-in failed", e);
            sendError(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private static class Ec2Error extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Ec2Error(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private String perform(Region region, String action, Map<String, String> params, String version) {
        if (action == null) throw new Ec2Error("MissingAction", "The request must contain the parameter Action");
        switch (action) {
        case "DescribeRegions": {
            StringBuilder result = new StringBuilder("<regionInfo>");
            List<String> wanted = list(params, "RegionName");
            for (Region r : regions.values()) {
                if (wanted.isEmpty() || wanted.contains(r.name)) {
                    result.append("<item><regionName>").append(r.name).append("</regionName><regionEndpoint>").append(r.endpoint()).append("</regionEndpoint></item>");
                }
            }
            return result.append("</regionInfo>").toString();
        }
        case "DescribeAvailabilityZones": {
            // Each region has exactly one zone, the region's name plus "a" (us-east-1 gives
            // us-east-1a), and every instance is placed in it; EC2 regions have several zones.
            return "<availabilityZoneInfo><item><zoneName>"+region.name+"a</zoneName><zoneState>available</zoneState><regionName>"+region.name
                    +"</regionName><messageSet/></item></availabilityZoneInfo>";
        }
        case "DescribeImages": {
            List<String> owners = list(params, "Owner");
            List<String> wanted = list(params, "ImageId");
            StringBuilder result = new StringBuilder("<imagesSet>");
            for (ImageInfo image : region.images.values()) {
                // The owner "self" matches every image here, whoever owns it, where EC2 takes it
                // for the caller's own account; isPublic is always true and the architecture
                // always i386, whatever the image.
                if ((owners.isEmpty() || owners.contains(image.ownerId) || owners.contains("self")) && (wanted.isEmpty() || wanted.contains(image.imageId))) {
                    result.append("<item><imageId>").append(image.imageId).append("</imageId><imageLocation>").append(image.ownerId).append('/').append(xml(image.name))
                        .append("</imageLocation><imageState>available</imageState><imageOwnerId>").append(image.ownerId)
                        .append("</imageOwnerId><isPublic>true</isPublic><architecture>i386</architecture><imageType>machine</imageType><name>").append(xml(image.name))
                        .append("</name><description>").append(xml(image.description))
                        .append("</description><rootDeviceType>instance-store</rootDeviceType><blockDeviceMapping/><virtualizationType>paravirtual</virtualizationType><hypervisor>xen</hypervisor></item>");
                }
            }
            return result.append("</imagesSet>").toString();
        }
        case "DescribeKeyPairs": {
            List<String> wanted = list(params, "KeyName");
            StringBuilder result = new StringBuilder("<keySet>");
            for (KeyPairInfo keyPair : region.keyPairs.values()) {
                if (wanted.isEmpty() || wanted.contains(keyPair.name)) {
                    result.append("<item><keyName>").append(xml(keyPair.name)).append("</keyName><keyFingerprint>").append(keyPair.fingerprint).append("</keyFingerprint></item>");
                }
            }
            for (String name : wanted) {
                if (!region.keyPairs.containsKey(name)) throw new Ec2Error("InvalidKeyPair.NotFound", "The key pair '"+name+"' does not exist");
            }
            return result.append("</keySet>").toString();
        }
        case "CreateKeyPair": {
            String name = params.get("KeyName");
            if (region.keyPairs.containsKey(name)) throw new Ec2Error("InvalidKeyPair.Duplicate", "The keypair '"+name+"' already exists.");
            String privateKey;
            try {
                privateKey = createKeyPair(region.name, name);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return "<keyName>"+xml(name)+"</keyName><keyFingerprint>"+region.keyPairs.get(name).fingerprint+"</keyFingerprint><keyMaterial>"+xml(privateKey)+"</keyMaterial>";
        }
        case "DeleteKeyPair": {
            region.keyPairs.remove(params.get("KeyName"));
            return "<return>true</return>";
        }
        case "DescribeSecurityGroups": {
            List<String> wanted = list(params, "GroupName");
            StringBuilder result = new StringBuilder("<securityGroupInfo>");
            for (String name : wanted) {
                if (!region.securityGroups.containsKey(name)) throw new Ec2Error("InvalidGroup.NotFound", "The security group '"+name+"' does not exist");
            }
            for (Map.Entry<String, String> group : region.securityGroups.entrySet()) {
                if (wanted.isEmpty() || wanted.contains(group.getKey())) {
                    // ipPermissions is always empty, as AuthorizeSecurityGroupIngress keeps no
                    // rules, and ownerId is always 000000000000.
                    result.append("<item><ownerId>000000000000</ownerId><groupName>").append(xml(group.getKey())).append("</groupName><groupDescription>")
                        .append(xml(group.getValue())).append("</groupDescription><ipPermissions/></item>");
                }
            }
            return result.append("</securityGroupInfo>").toString();
        }
        case "CreateSecurityGroup": {
            String name = params.get("GroupName");
            if (region.securityGroups.containsKey(name)) throw new Ec2Error("InvalidGroup.Duplicate", "The security group '"+name+"' already exists");
            region.securityGroups.put(name, params.containsKey("GroupDescription") ? params.get("GroupDescription") : name);
            return "<return>true</return>";
        }
        // Ingress is recorded nowhere and answered true even for an unknown group; deleting an
        // unknown group or one that instances use also answers true, where EC2 gives
        // InvalidGroup.NotFound or DependencyViolation.
        case "AuthorizeSecurityGroupIngress":
        case "DeleteSecurityGroup": {
            if (action.equals("DeleteSecurityGroup")) region.securityGroups.remove(params.get("GroupName"));
            return "<return>true</return>";
        }
        case "RunInstances": {
            String imageId = params.get("ImageId");
            if (!region.images.containsKey(imageId)) throw new Ec2Error("InvalidAMIID.NotFound", "The AMI ID '"+imageId+"' does not exist");
            String keyName = params.get("KeyName");
            if (keyName != null && !region.keyPairs.containsKey(keyName)) throw new Ec2Error("InvalidKeyPair.NotFound", "The key pair '"+keyName+"' does not exist");
            // Only SecurityGroup.n names are read and SecurityGroupId.n is ignored; with no group
            // given the instance has none, whereas EC2 puts it in the default group.
            List<String> groups = list(params, "SecurityGroup");
            for (String group : groups) {
                if (!region.securityGroups.containsKey(group)) throw new Ec2Error("InvalidGroup.NotFound", "The security group '"+group+"' does not exist");
            }
            // Exactly MinCount instances are launched (1 if it is absent) and MaxCount is never
            // read, whereas EC2 needs both and launches as many as it can up to MaxCount; the
            // instance type is not checked and any placement asked for is ignored.
            int count = params.containsKey("MinCount") ? Integer.parseInt(params.get("MinCount")) : 1;
            String reservationId = "r-"+Integer.toHexString(ids.incrementAndGet());
            String instanceType = params.containsKey("InstanceType") ? params.get("InstanceType") : "m1.small";
            String userData = params.containsKey("UserData") ? new String(Base64.getMimeDecoder().decode(params.get("UserData")), StandardCharsets.UTF_8) : null;
            StringBuilder result = new StringBuilder("<reservationId>"+reservationId+"</reservationId><ownerId>000000000000</ownerId>"+groupSet(groups)+"<instancesSet>");
            for (int i = 0; i < count; i++) {
                InstanceInfo instance = new InstanceInfo("i-"+Integer.toHexString(ids.incrementAndGet()), region.name, imageId, keyName, instanceType, userData, groups, reservationId);
                instances.put(instance.instanceId, instance);
                LOG.info("EC2 stand-in: launched "+instance.instanceId+" of "+imageId+" in "+region.name);
                result.append(instanceXml(instance, i, version));
            }
            return result.append("</instancesSet>").toString();
        }
        case "DescribeInstances": {
            List<String> wanted = list(params, "InstanceId");
            for (String id : wanted) {
                // The IDs asked for are checked against the instances of all regions, so an ID
                // from another region passes here and is then just not listed, where EC2 answers
                // InvalidInstanceID.NotFound.
                if (!instances.containsKey(id)) throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '"+id+"' does not exist");
            }
            Map<String, List<InstanceInfo>> byReservation = new LinkedHashMap<String, List<InstanceInfo>>();
            for (InstanceInfo instance : instances.values()) {
                // States change on this very call, not with time as on EC2: a pending instance
                // that is listed turns running and a shutting-down one turns terminated, and
                // terminated instances stay listed for good, whereas EC2 drops them after a while.
                if (instance.region.equals(region.name) && (wanted.isEmpty() || wanted.contains(instance.instanceId))) {
                    // a launched instance has booted by the time anyone looks again
                    if (instance.state.equals("pending")) instance.state = "running";
                    if (instance.state.equals("shutting-down")) instance.state = "terminated";
                    List<InstanceInfo> reservation = byReservation.get(instance.reservationId);
                    if (reservation == null) byReservation.put(instance.reservationId, reservation = new ArrayList<InstanceInfo>());
                    reservation.add(instance);
                }
            }
            updateMachine();
            StringBuilder result = new StringBuilder("<reservationSet>");
            for (List<InstanceInfo> reservation : byReservation.values()) {
                result.append("<item><reservationId>").append(reservation.get(0).reservationId).append("</reservationId><ownerId>000000000000</ownerId>")
                    .append(groupSet(reservation.get(0).groups)).append("<instancesSet>");
                for (int i = 0; i < reservation.size(); i++) {
                    // The launch index is the instance's position among the reservation's
                    // instances this call lists, not the one it was launched with: asking only for
                    // the second of two instances of one reservation shows 0, where EC2 shows 1.
                    result.append(instanceXml(reservation.get(i), i, version));
                }
                result.append("</instancesSet></item>");
            }
            return result.append("</reservationSet>").toString();
        }
        case "CreateTags": {
            List<String> resources = list(params, "ResourceId");
            for (String id : resources) {
                // Only instance IDs, of any region, can be tagged; the ID of an image, group or
                // other resource is refused with InvalidID, whereas EC2 tags those too.
                InstanceInfo instance = instances.get(id);
                if (instance == null) throw new Ec2Error("InvalidID", "The ID '"+id+"' is not valid");
                for (int i = 1; params.containsKey("Tag."+i+".Key"); i++) {
                    instance.tags.put(params.get("Tag."+i+".Key"), params.containsKey("Tag."+i+".Value") ? params.get("Tag."+i+".Value") : "");
                }
            }
            return "<return>true</return>";
        }
        case "TerminateInstances": {
            StringBuilder result = new StringBuilder("<instancesSet>");
            for (String id : list(params, "InstanceId")) {
                // The instance is looked up across all regions, so one from another region can be
                // terminated through this region's endpoint, unlike EC2.
                InstanceInfo instance = instances.get(id);
                if (instance == null) throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '"+id+"' does not exist");
                String previous = instance.state;
                instance.state = previous.equals("terminated") ? "terminated" : "shutting-down";
                LOG.info("EC2 stand-in: terminating "+id);
                result.append("<item><instanceId>").append(id).append("</instanceId><currentState>").append(stateXml(instance.state))
                    .append("</currentState><previousState>").append(stateXml(previous)).append("</previousState></item>");
            }
            updateMachine();
            return result.append("</instancesSet>").toString();
        }
        case "DescribeSpotInstanceRequests":
            // Spot requests, placement groups and addresses are always answered with empty sets;
            // none of them can be created.
            return "<spotInstanceRequestSet/>";
        case "DescribePlacementGroups":
            return "<placementGroupSet/>";
        case "DescribeAddresses":
            return "<addressesSet/>";
        default:
            throw new Ec2Error("InvalidAction", "The action "+action+" is not valid for this web service.");
        }
    }

    private String instanceXml(InstanceInfo instance, int launchIndex, String version) {
        // instances carry their groups and tags from the 2011 versions of the API on
        boolean groupsAndTags = version.compareTo("2011") >= 0;
        boolean up = instance.state.equals("running");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder result = new StringBuilder("<item><instanceId>").append(instance.instanceId).append("</instanceId><imageId>").append(instance.imageId)
            .append("</imageId><instanceState>").append(stateXml(instance.state)).append("</instanceState><privateDnsName>").append(up ? PUBLIC_ADDRESS : "")
            .append("</privateDnsName><dnsName>").append(up ? PUBLIC_ADDRESS : "").append("</dnsName><reason/>");
        if (instance.keyName != null) result.append("<keyName>").append(xml(instance.keyName)).append("</keyName>");
        result.append("<amiLaunchIndex>").append(launchIndex).append("</amiLaunchIndex><productCodes/><instanceType>").append(instance.instanceType)
            .append("</instanceType><launchTime>").append(iso.format(instance.launchTime)).append("</launchTime><placement><availabilityZone>").append(instance.region)
            .append("a</availabilityZone><groupName/><tenancy>default</tenancy></placement><monitoring><state>disabled</state></monitoring>");
        if (up) result.append("<privateIpAddress>").append(PUBLIC_ADDRESS).append("</privateIpAddress><ipAddress>").append(PUBLIC_ADDRESS).append("</ipAddress>");
        result.append(groupsAndTags ? groupSet(instance.groups) : "").append("<architecture>i386</architecture><rootDeviceType>instance-store</rootDeviceType><blockDeviceMapping/>")
            .append("<virtualizationType>paravirtual</virtualizationType><clientToken/>");
        if (groupsAndTags && !instance.tags.isEmpty()) {
            result.append("<tagSet>");
            for (Map.Entry<String, String> tag : instance.tags.entrySet()) {
                result.append("<item><key>").append(xml(tag.getKey())).append("</key><value>").append(xml(tag.getValue())).append("</value></item>");
            }
            result.append("</tagSet>");
        }
        return result.append("<hypervisor>xen</hypervisor></item>").toString();
    }

    private static String groupSet(List<String> groups) {
        StringBuilder result = new StringBuilder("<groupSet>");
        for (String group : groups) {
            // A group has no ID of its own here: its name is given as groupId too, where EC2 has
            // separate sg- IDs.
            result.append("<item><groupId>").append(xml(group)).append("</groupId><groupName>").append(xml(group)).append("</groupName></item>");
        }
        return result.append("</groupSet>").toString();
    }

    private static String stateXml(String state) {
        // No instance is ever stopped, so EC2's stopping (64) and stopped (80) never occur; every
        // state but the first three shows as 48.
        int code = state.equals("pending") ? 0 : state.equals("running") ? 16 : state.equals("shutting-down") ? 32 : 48;
        return "<code>"+code+"</code><name>"+state+"</name>";
    }

    /** The values of Name.1, Name.2, ... */
    private static List<String> list(Map<String, String> params, String name) {
        List<String> result = new ArrayList<String>();
        for (int i = 1; params.containsKey(name+"."+i); i++) {
            result.add(params.get(name+"."+i));
        }
        return result;
    }

    /**
     * Signature version 2 (HmacSHA256 or HmacSHA1) over POST, host (with or without the port, as
     * clients differ), path and the sorted, encoded parameters; null if it holds.
     */
    private synchronized String checkSignature(String method, String host, String path, Map<String, String> params) {
        // Timestamp, Expires and SignatureVersion are not looked at, so a request is never refused
        // for its age, whereas EC2 refuses one past its time.
        String accessKeyId = params.get("AWSAccessKeyId");
        String secret = (accessKeyId != null) ? credentials.get(accessKeyId) : null;
        if (secret == null) return "AWS was not able to validate the provided access credentials";
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (canonical.length() > 0) canonical.append('&');
            canonical.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String algorithm = "HmacSHA1".equals(params.get("SignatureMethod")) ? "HmacSHA1" : "HmacSHA256";
        String hostOnly = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        for (String h : Arrays.asList(host, hostOnly)) {
            String toSign = method+"\n"+h.toLowerCase()+"\n"+(path == null || path.isEmpty() ? "/" : path)+"\n"+canonical;
            if (sign(algorithm, secret, toSign).equals(params.get("Signature"))) return null;
        }
        return "AWS was not able to validate the provided access credentials";
    }

    private static String sign(String algorithm, String secret, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String encode(String value) {
        StringBuilder result = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq+1), "UTF-8") : "";
            result.put(key, value);
        }
        return result;
    }

    private static String xml(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>"+code+"</Code><Message>"+xml(message)
                +"</Message></Error></Errors><RequestID>"+UUID.randomUUID()+"</RequestID></Response>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) result.write(buf, 0, n);
        return result.toByteArray();
    }

    // ---- instance metadata, as the instances' curl reaches it ----

    private void handleMetadata(HttpExchange exchange) throws IOException {
        // Every request gets the data of the last-launched instance that is pending or running,
        // whichever instance asks, and only the paths below are served, all others giving 404;
        // EC2's metadata answers each instance for itself and has many more paths.
        InstanceInfo latest = null;
        synchronized (this) {
            for (InstanceInfo instance : instances.values()) {
                if (instance.state.equals("running") || instance.state.equals("pending")) latest = instance;
            }
        }
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (latest != null) {
            // With no user data this answers 200 with an empty body, whereas EC2's metadata
            // answers 404.
            if (path.equals("/latest/user-data")) body = (latest.userData != null) ? latest.userData : "";
            else if (path.equals("/latest/meta-data/public-hostname") || path.equals("/latest/meta-data/public-ipv4")
                    || path.equals("/latest/meta-data/local-hostname") || path.equals("/latest/meta-data/local-ipv4")) body = PUBLIC_ADDRESS;
            else if (path.equals("/latest/meta-data/instance-id")) body = latest.instanceId;
        }
        byte[] bytes = (body != null ? body : "Not Found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- the machine its instances are ----

    /** Makes this machine look as the instances that run require: keys, port 22 and image. */
    private void updateMachine() {
        List<InstanceInfo> running = new ArrayList<InstanceInfo>();
        for (InstanceInfo instance : instances.values()) {
            if (instance.state.equals("running") || instance.state.equals("pending")) running.add(instance);
        }
        for (InstanceInfo instance : instances.values()) {
            if (!running.contains(instance)) endSessions(instance.instanceId);
        }
        try {
            updateAuthorizedKeys(running);
            updateForwarder(!running.isEmpty());
            updateImageLink(running);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "EC2 stand-in failed to prepare this machine for its instances", e);
        }
    }

    /** Ends the processes of the logins to that instance (the sessions its wrapper noted). */
    private void endSessions(String instanceId) {
        File sessions = new File(new File(workDir, "sessions"), instanceId);
        if (!sessions.isFile()) return;
        try {
            List<String> sids = Files.readAllLines(sessions.toPath(), StandardCharsets.UTF_8);
            for (int attempt = 0; attempt < 2; attempt++) {
                for (File proc : new File("/proc").listFiles()) {
                    if (!proc.getName().matches("[0-9]+")) continue;
                    try {
                        String stat = new String(Files.readAllBytes(new File(proc, "stat").toPath()), StandardCharsets.UTF_8);
                        String[] fields = stat.substring(stat.lastIndexOf(')')+2).split(" ");
                        if (sids.contains(fields[3])) {
                            long pid = Long.parseLong(proc.getName());
                            final boolean forcibly = attempt > 0;
                            ProcessHandle.of(pid).ifPresent(p -> {
                                if (forcibly) p.destroyForcibly(); else p.destroy();
                            });
                        }
                    } catch (IOException | RuntimeException e) {
                        // gone meanwhile
                    }
                }
                if (attempt == 0) Thread.sleep(1000);
            }
            sessions.delete();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "EC2 stand-in failed to end the processes of "+instanceId, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final String KEY_MARK = " ec2-stand-in:";

    private void updateAuthorizedKeys(List<InstanceInfo> running) throws IOException {
        if (authorizedKeys == null) return;
        File wrapper = new File(workDir, "instance-login.sh");
        File curlHome = new File(workDir, "curl");
        if (!wrapper.exists()) {
            curlHome.mkdirs();
            Files.write(new File(curlHome, ".curlrc").toPath(),
                    ("connect-to = 169.254.169.254:80:"+PUBLIC_ADDRESS+":"+metadataServer.getAddress().getPort()+"\n").getBytes(StandardCharsets.UTF_8));
            Files.write(wrapper.toPath(), ("#!/bin/sh\n"
                    + "# EC2 stand-in: what a login to one of its instances runs; curl goes to the stand-in's metadata\n"
                    + "export CURL_HOME='"+curlHome.getPath()+"'\n"
                    + "# this login's session belongs to the instance; its processes end when that instance does\n"
                    + "id=$(curl -s --max-time 5 http://169.254.169.254/latest/meta-data/instance-id 2>/dev/null)\n"
                    + "[ -n \"$id\" ] && cut -d' ' -f6 /proc/$$/stat >> '"+new File(workDir, "sessions").getPath()+"/'\"$id\"\n"
                    + "case \"$SSH_ORIGINAL_COMMAND\" in\n"
                    + "  internal-sftp|*sftp-server*) exec /usr/lib/openssh/sftp-server ;;\n"
                    + "  '') exec /bin/bash -l ;;\n"
                    + "  *) exec /bin/bash -c \"$SSH_ORIGINAL_COMMAND\" ;;\n"
                    + "esac\n").getBytes(StandardCharsets.UTF_8));
            wrapper.setExecutable(true);
            new File(workDir, "sessions").mkdirs();
        }
        List<String> lines = new ArrayList<String>();
        if (authorizedKeys.exists()) {
            for (String line : Files.readAllLines(authorizedKeys.toPath(), StandardCharsets.UTF_8)) {
                if (!line.contains(KEY_MARK)) lines.add(line);
            }
        }
        for (InstanceInfo instance : running) {
            KeyPairInfo keyPair = (instance.keyName != null) ? regions.get(instance.region).keyPairs.get(instance.keyName) : null;
            if (keyPair == null) continue;
            String[] parts = keyPair.publicKey.split(" ");
            String line = "command=\""+wrapper.getPath()+"\" "+parts[0]+" "+parts[1]+KEY_MARK+instance.instanceId;
            lines.add(line);
        }
        Files.write(authorizedKeys.toPath(), lines, StandardCharsets.UTF_8);
    }

    private void updateForwarder(boolean wanted) {
        if (wanted && forwarder == null && sshdPort > 0) {
            try {
                final ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName(PUBLIC_ADDRESS), 22));
                forwarder = server;
                Thread acceptor = new Thread(() -> {
                    while (!server.isClosed()) {
                        try {
                            Socket in = server.accept();
                            Socket out = new Socket(PUBLIC_ADDRESS, sshdPort);
                            pump(in, out);
                            pump(out, in);
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }, "ec2-stand-in-port-22");
                acceptor.setDaemon(true);
                acceptor.start();
            } catch (IOException e) {
                LOG.warning("EC2 stand-in cannot listen on "+PUBLIC_ADDRESS+":22 ("+e+"); instances' port 22 is whatever is there");
            }
        } else if (!wanted && forwarder != null) {
            try {
                forwarder.close();
            } catch (IOException e) {
                // ignore
            }
            forwarder = null;
        }
    }

    private static void pump(final Socket from, final Socket to) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                try {
                    to.shutdownOutput();
                } catch (IOException e) {
                    // ignore
                }
                if (from.isInputShutdown() || to.isOutputShutdown()) {
                    try {
                        from.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }, "ec2-stand-in-pump");
        thread.setDaemon(true);
        thread.start();
    }

    private void updateImageLink(List<InstanceInfo> running) throws IOException {
        File home = new File(MONTEREY_HOME);
        // a link to an "image-..." link is this stand-in's, or one left by a stand-in that did not stop
        boolean ours = Files.isSymbolicLink(home.toPath()) && Files.readSymbolicLink(home.toPath()).getFileName().toString().startsWith("image-");
        ImageInfo image = null;
        for (InstanceInfo instance : running) {
            ImageInfo candidate = regions.get(instance.region).images.get(instance.imageId);
            if (candidate != null && candidate.content != null) image = candidate;
        }
        if (image != null) {
            if (!Files.exists(home.toPath(), LinkOption.NOFOLLOW_LINKS) || ours) {
                // the link goes through the work dir, so that it is recognised as this stand-in's
                File link = new File(workDir, "image-"+image.imageId);
                Files.deleteIfExists(link.toPath());
                Files.createSymbolicLink(link.toPath(), image.content.getAbsoluteFile().toPath());
                Files.deleteIfExists(home.toPath());
                home.getParentFile().mkdirs();
                Files.createSymbolicLink(home.toPath(), link.toPath());
            } else {
                LOG.warning("EC2 stand-in: "+home+" exists already, and is left as it is");
            }
        } else if (ours) {
            Files.delete(home.toPath());
        }
    }

    private static String run(String... cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException(Arrays.toString(cmd)+" failed: "+output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return output;
    }
}
