/*
 * Holds a jclouds cloud account's settings and converts between flat Properties and a
 * JCloudsConfiguration plus SSH key material. The Properties constructor parses the provider,
 * credentials, image selection, hardware and two prefixed property families, and it reads key
 * files when no inline key is given. toProperties writes the same keys back and skips unset ones,
 * so its output can be fed back into that constructor. generateResourceProvisionerConf emits a
 * similar set for the provisioner, but it rereads both key files. The no-argument constructor
 * leaves cloudConfig null; toProperties tolerates this, while generateResourceProvisionerConf
 * requires cloudConfig to be set.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.jclouds.JCloudsConfiguration;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class JCloudsAccountConfig extends AccountConfig {
    private static final long serialVersionUID = 2345025944323736402L;

    /**
     * properties
     */

    public static enum ImagePatternType {
        /**
         * A deployment service returns one of these values from getImagePatternType; the EC2
         * service returns DESCRIPTION.
         */
        NAME, DESCRIPTION;
    }
    
    public static final String DEFAULT_VERSION = "3\\.2";
    public static final String DEFAULT_IMAGE_PREFIX =  "com\\.soltator\\.monterey/";
    /**
     * The regex escapes the dots, so it matches any text containing "com.soltator.monterey/3.2".
     * For example, "base com.soltator.monterey/3.2.1 image" matches.
     */
    public static final String DEFAULT_IMAGE_PATTERN = ".*"+DEFAULT_IMAGE_PREFIX + DEFAULT_VERSION+".*";
    public static final String ROOT_USERNAME = "root";
    public static final String USERNAME = "monty";
    public static final String USER_HOME = "/home/users/"+USERNAME;
    public static final String MONTEREY_HOME = "/home/monterey";
    
    public static final String IMAGE_ID_PROPERTY = "IMAGE_ID";
    public static final String IMAGE_PATTERN_OVERRIDE_PROPERTY = "IMAGE_PATTERN_OVERRIDE";
    /**
     * Holds the same key as IMAGE_ID_PROPERTY.
     */
    public static final String IMAGE_ID = "IMAGE_ID";
    public static final String IMAGE_OWNER_PROPERTY = "IMAGE_OWNER";
    public static final String MIN_RAM_PROPERTY = "MIN_RAM";
    public static final String VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY = "VCLOUD_IP_ADDRESS_ALLOCATION_MODE";
    public static final String MONTEREY_NETWORK_HOME_PROPERTY = "MONTEREY_NETWORK_HOME";
    /**
     * Keys with this prefix are copied into the REST properties with the prefix stripped. For
     * example, "REST_PROPERTY.timeout=30" becomes "timeout=30", and toProperties adds the prefix
     * back.
     */
    public static final String REST_PROPERTY_PREFIX = "REST_PROPERTY.";
    /**
     * Override properties use the same scheme: "JCLOUDS_PROP_PROPERTY.x=1" becomes the override
     * "x=1".
     */
    public static final String JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX = "JCLOUDS_PROP_PROPERTY.";
    
    /**
     * Built with the no-argument constructor, whose cloudConfig and key fields are null, so the
     * result holds only what the superclass writes.
     */
    public static Properties defaultProperties() {
        return new JCloudsAccountConfig().toProperties();
    }
    
    
    /**
     * attributes
     */
    
    protected JCloudsConfiguration cloudConfig;
    /**
     * The access key pair is filled only through its setters; neither the Properties constructor
     * nor either serialisation method reads or writes it.
     */
    protected String publicAccessKey;
    protected String secretAccessKey;
    
    /**
     * File locations and inline key text are kept separately. An inline key takes precedence, and
     * a key file is read only when its inline value is missing.
     */
    protected File sshPublicKeyFile;
    protected File sshPrivateKeyFile;
    protected String sshPublicKey;
    protected String sshPrivateKey;

    /**
     * constructors
     */

    public JCloudsAccountConfig() {
        super();
    }
    
    public JCloudsAccountConfig(Properties props) {
        super(props);

        // These three values go to the builder as read, and each is null if absent.
        String provider = props.getProperty("PROVIDER");
        String identity = props.getProperty("IDENTITY");
        String credential = props.getProperty("CREDENTIAL");

        // optional
        String hardwareId = props.getProperty("INSTANCE_TYPE");
        String imageId = props.getProperty("IMAGE_ID");
        String imagePatternOverride = props.getProperty("IMAGE_PATTERN_OVERRIDE");
        String imageOwner = props.getProperty("IMAGE_OWNER");
        // MIN_RAM defaults to 0, which both serialisation methods treat as unset. A non-numeric
        // value throws NumberFormatException here.
        int minRam = Integer.parseInt(props.getProperty("MIN_RAM", "0"));
        String vcloudIpAddressAllocationMode = props.getProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY);
        
        this.sshPrivateKeyFile = props.getProperty("SSH_PRIVATE_KEY_FILE")!=null ? new File(props.getProperty("SSH_PRIVATE_KEY_FILE")) : null;
        this.sshPublicKeyFile = props.getProperty("SSH_PUBLIC_KEY_FILE")!=null ? new File(props.getProperty("SSH_PUBLIC_KEY_FILE")) : null;
        this.sshPrivateKey = props.getProperty("SSH_PRIVATE_KEY");
        this.sshPublicKey = props.getProperty("SSH_PUBLIC_KEY");

        // A non-empty IMAGE_ID suppresses any pattern. Otherwise a non-empty
        // IMAGE_PATTERN_OVERRIDE is used, or else the default pattern. For example, IMAGE_ID=""
        // with no override yields DEFAULT_IMAGE_PATTERN, because an empty id counts as absent.
        final String imagePattern;
        if (imageId!=null && imageId.length()>0) {
            imagePattern = null;
        } else {
            if (imagePatternOverride != null && imagePatternOverride.length() > 0) {
                imagePattern = imagePatternOverride;
            } else {
                imagePattern = DEFAULT_IMAGE_PATTERN;
            }
        }

        // Expand ssh-key properties, if they have file-locations
        if (sshPrivateKeyFile != null && sshPrivateKey == null) {
            // The key files are decoded with the platform default charset. A read failure is
            // rethrown unchecked with the file name in the message.
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPrivateKeyFile));
                sshPrivateKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading "+sshPrivateKeyFile, e);
            }
        }
        if (sshPublicKeyFile != null && sshPublicKey == null) {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
                sshPublicKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading "+sshPublicKeyFile, e);
            }
        }
        
        // rest properties 
        Properties restProperties = new Properties();
        // propertyNames also lists keys from the Properties' defaults, so prefixed entries
        // inherited that way are copied too.
        for (Enumeration<?> enumeration = props.propertyNames(); enumeration.hasMoreElements();) {
            String rawKey = (String)enumeration.nextElement();
            if (rawKey.startsWith(REST_PROPERTY_PREFIX)) {
                String key = rawKey.substring(REST_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                restProperties.setProperty(key, val);
            }
        }

        // override properties 
        Properties overrides = new Properties();
        for (Enumeration<?> enumeration = props.propertyNames(); enumeration.hasMoreElements();) {
            String rawKey = (String)enumeration.nextElement();
            if (rawKey.startsWith(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX)) {
                String key = rawKey.substring(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                overrides.setProperty(key, val);
            }
        }

        // Both the image id and the pattern go to the builder; whenever the id is non-empty, the
        // pattern is null.
        cloudConfig = new JCloudsConfiguration.Builder(provider, identity)
                .credential(credential)
                .hardwareId(hardwareId)
                .overrides(overrides)
                .imageId(imageId)
                .imagePattern(imagePattern)
                .imageOwner(imageOwner)
                .minRam(minRam)
                .vcloudIpAddressAllocationMode(vcloudIpAddressAllocationMode)
                .restProperties(restProperties)
                .build();
    }
    
    @Override
    public Properties toProperties() {
        // Starts from the superclass properties and adds each set value under the key that the
        // Properties constructor reads.
        Properties result = super.toProperties();
        
        if (cloudConfig != null) {
            if (cloudConfig.getProvider() != null) {
                result.setProperty("PROVIDER", cloudConfig.getProvider());
            }
            if (cloudConfig.getIdentity() != null) {
                result.setProperty("IDENTITY", cloudConfig.getIdentity());
            }
            if (cloudConfig.getCredential() != null) {
                result.setProperty("CREDENTIAL", cloudConfig.getCredential());
            }
            if (cloudConfig.getImageId() != null) {
                result.setProperty("IMAGE_ID", cloudConfig.getImageId());
            }
            if (cloudConfig.getHardwareId() != null) {
                result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
            }
            if (cloudConfig.getImagePattern() != null) {
                // The effective pattern, including the default, is written under the override key.
                // When read back it counts as a non-empty override, so it yields the same pattern.
                result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
            }
            if (cloudConfig.getImageOwner() != null) {
                result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
            }
            // Only positive values are written, which matches the parse default of 0.
            if (cloudConfig.getMinRam() > 0) {
                result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
            }
            if (cloudConfig.getVcloudIpAddressAllocationMode() != null) {
                result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());
            }
        }
        
        if (sshPrivateKeyFile != null) {
            result.setProperty("SSH_PRIVATE_KEY_FILE", sshPrivateKeyFile.getPath());
        }
        // Both the file path and the key text are written. When read back, the inline text wins
        // and the file is not read again.
        if (sshPrivateKey != null) {
            result.setProperty("SSH_PRIVATE_KEY", sshPrivateKey);
        }
        if (sshPublicKeyFile != null) {
            result.setProperty("SSH_PUBLIC_KEY_FILE", sshPublicKeyFile.getPath());
        }
        if (sshPublicKey != null) {
            result.setProperty("SSH_PUBLIC_KEY", sshPublicKey);
        }

        // The prefixes are restored so that the constructor's stripping loops recover the original
        // keys.
        if (cloudConfig!= null && cloudConfig.getRestProperties() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getRestProperties().propertyNames(); enumeration.hasMoreElements();) {
                String key = (String)enumeration.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX+key, val);
            }
        }
        if (cloudConfig!= null && cloudConfig.getOverrides() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getOverrides().propertyNames(); enumeration.hasMoreElements();) {
                String key = (String)enumeration.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX+key, val);
            }
        }
        return result;
    }
    
    @Override
    public Properties generateResourceProvisionerConf() {
        // Unlike toProperties, this method assumes cloudConfig is set and writes provider,
        // identity and credential unconditionally. Properties.setProperty throws
        // NullPointerException on a null value, so these three must be non-null.
        Properties result = super.generateResourceProvisionerConf();

        result.setProperty("PROVIDER", cloudConfig.getProvider());
        result.setProperty("IDENTITY", cloudConfig.getIdentity());
        result.setProperty("CREDENTIAL", cloudConfig.getCredential());
        if (cloudConfig.getHardwareId() != null) {
            result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
        }
        if (cloudConfig.getImageId() != null) {
            result.setProperty("IMAGE_ID", cloudConfig.getImageId());
        }
        if (cloudConfig.getImagePattern() != null) {
            result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
        }
        if (cloudConfig.getImageOwner() != null) {
            result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
        }
        if (cloudConfig.getMinRam() > 0) {
            result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
        }
        if (cloudConfig.getVcloudIpAddressAllocationMode() != null) {
            result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());
        }
        
        try {
            // The key text is reread from the files on every call instead of being taken from the
            // cached fields, so both file fields must be set and readable. A failure surfaces as
            // an unchecked exception naming the file.
            byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
            result.setProperty("SSH_PUBLIC_KEY", new String(data));
            result.setProperty("SSH_PUBLIC_KEY_FILE", sshPublicKeyFile.getPath());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Exception while reading "+sshPublicKeyFile, e);
        }
        try {
            byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPrivateKeyFile));
            result.setProperty("SSH_PRIVATE_KEY", new String(data));
            result.setProperty("SSH_PRIVATE_KEY_FILE", sshPrivateKeyFile.getPath());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Exception while reading "+sshPrivateKeyFile, e);
        }

        // Copies the same prefixed entries as toProperties, so the provisioner sees the REST and
        // override values under their original keys.
        if (cloudConfig.getRestProperties() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getRestProperties().propertyNames(); enumeration.hasMoreElements();) {
                String key = (String)enumeration.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX+key, val);
            }
        }
        if (cloudConfig.getOverrides() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getOverrides().propertyNames(); enumeration.hasMoreElements();) {
                String key = (String)enumeration.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX+key, val);
            }
        }
        
        return result;
    }
    
    /**
     * getters/setters
     */
    
    public JCloudsConfiguration getCloudConfig() {
        return cloudConfig;
    }

    public void setCloudConfig(JCloudsConfiguration cloudConfig) {
        this.cloudConfig = cloudConfig;
    }

    public String getPublicAccessKey() {
        return publicAccessKey;
    }
    
    public void setPublicAccessKey(String publicAccessKey) {
        this.publicAccessKey = publicAccessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }
    
    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public File getSshPrivateKeyFile() {
        return sshPrivateKeyFile;
    }

    public void setSshPrivateKeyFile(File sshPrivateKeyFile) {
        this.sshPrivateKeyFile = sshPrivateKeyFile;
    }

    public File getSshPublicKeyFile() {
        return sshPublicKeyFile;
    }

    public void setSshPublicKeyFile(File sshPublicKeyFile) {
        this.sshPublicKeyFile = sshPublicKeyFile;
    }

    public String getSshPrivateKey() {
        return sshPrivateKey;
    }

    public void setSshPrivateKey(String sshPrivateKey) {
        this.sshPrivateKey = sshPrivateKey;
    }

    public String getSshPublicKey() {
        return sshPublicKey;
    }

    public void setSshPublicKey(String sshPublicKey) {
        this.sshPublicKey = sshPublicKey;
    }
}
