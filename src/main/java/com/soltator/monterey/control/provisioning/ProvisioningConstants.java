package com.soltator.monterey.control.provisioning;

/**
 * Some constants used when machines are provisioned.
 */
public final class ProvisioningConstants {

    /**
     * These property keys are set on the node during creation, to enable the 
     * manager to match new nodes to the corresponding node-record.
     */
    public final static String NODE_CREATION_UID_PROPERTY = "cdm.node.creation.uid";

    /** 
     * Identifies the location of a node (e.g. "aws/us-east", or maybe something richer)
     * This is the value in the NodeRecord.location.
     */
    public final static String NODE_LOCATION_PROPERTY = "cdm.node.location";
    
    /** Identifies the account of a node. */
    public final static String NODE_ACCOUNT_PROPERTY = "cdm.node.account";

    /** 
     * Identifies the type of the machine.
     * This is the value in the NodeRecord.machine.
     */
    public final static String MACHINE_PROPERTY = "cdm.node.machine";
    
    /** 
     * Identifies latency etc to remote locations, used by managers for placement purposes.
     * E.g. "eu-west:29,ap-southeast:183,ao-northeast:143,sa-east:201,us-east:79,us-west-1:23"
     */
    public final static String LOCATION_LATENCIES = "cdm.node.location.latencies";

    /** Identifies the comms-bundle that the node is to load when it starts. */
    public final static String COMMS_BUNDLE_PROPERTY = "commsBundle";
    
    /** 
     * Identifies the commsClass that the node is to launch when it starts.
     * See also {@link #DELEGATE_COMMS_CLASS_PROPERTY},
     * {@link #COMMS_BUNDLE_PROPERTY}.
     */
    public final static String COMMS_CLASS_PROPERTY = "commsClass";

    /**
     * Identifies the commsClass that the node is to launch, if it is multi-comms.
     * See also {@link #COMMS_CLASS_PROPERTY}.
     */
    public final static String DELEGATE_COMMS_CLASS_PROPERTY = "delegateCommsClass";

    /** Addresses of checkpoint containers */
    public final static String CHECKPOINT_ADDRESSES_PROPERTY = "control.address.Checkpoint";

    /** Address of the Monitor container */
    public final static String MONITOR_ADDRESS_PROPERTY = "control.address.Monitor";

    /** Address of the control-plane Manager hub */
    public final static String MANAGER_ADDRESS_PROPERTY = "control.address.Manager";
    
    /** Port that an LPP inbound bus should listen on. */
    public final static String LPP_HUB_LISTENER_PORT_PROPERTY = "cdm.node.lpp.hubListenerPort";

    /**
     * Standard JSSE system property naming the trust store file.
     */
    public final static String JAVAX_NET_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";

    /**
     * Standard JSSE system property holding the trust store password.
     */
    public final static String JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    
    /** 
     * The socket addressing to be used by the node,
     * overriding the machines hostname.
     */
    public final static String PREFERRED_SOCKET_ADDRESS_PROPERTY = "networkNode.preferredSocketAddress";
    
    /** The hostname that the node will provide to other nodes. */
    public final static String PREFERRED_HOSTNAME_PROPERTY = "comms.preferredHostname";
    
    /** Property for the node to fetch its hostname from a-priori. */
    public final static String HOST_REFERENCE_PROPERTY = "cdm.node.hostname.ref";
    
    /**
     * Any property key that starts with this value will be saved between machine-rebuilds.
     * The key is used without the prefix. So "cdm.transitive.custom.prop" will cause
     * property "custom.prop" to be kept as is between machine rebuilds.
     */
    public final static String TRANSITIVE_PROPERTY = "cdm.transitive."; 
}
