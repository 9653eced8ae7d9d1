/*
 * Holds the settings for one jclouds provider account and turns them into jclouds objects.
 * newComputeServiceContext merges the image owner, the overrides and any custom provider
 * definitions into a new logged-in context. newTemplate then uses a ComputeService from such a
 * context to choose the image, hardware and location for new nodes. The Builder collects the
 * values, and the private constructor turns empty strings into null and null property sets into
 * empty ones.
 */
package com.soltator.monterey.jclouds;

import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.ComputeServiceContextFactory;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.rest.RestContextFactory;
import org.jclouds.vcloud.compute.options.VCloudTemplateOptions;
import org.jclouds.vcloud.domain.network.IpAddressAllocationMode;

import com.google.inject.Module;

/**
 * Which jclouds provider to use with which credentials, and how to choose the image and hardware
 * of the nodes created there. Immutable; made with a {@link Builder}.
 * <p>
 * The overrides are jclouds properties for the provider (such as its endpoint,
 * {@code <provider>.endpoint}); the rest properties define providers that jclouds does not know
 * itself, in the form of jclouds' rest.properties ({@code <provider>.contextbuilder} and
 * {@code <provider>.propertiesbuilder}).
 */
public class JCloudsConfiguration implements Serializable {

    private static final long serialVersionUID = 6915104829566104216L;

    private static final Logger LOG = Loggers.getLogger(JCloudsConfiguration.class);

    /** The jclouds property naming the owners whose images an EC2 provider lists. */
    public static final String EC2_AMI_OWNERS_PROPERTY = "jclouds.ec2.ami-owners";

    /**
     * The provider and identity are required by its constructor; everything else is optional. Each
     * build call makes a separate configuration that holds the same Properties objects.
     */
    public static class Builder {
        private final String provider;
        private final String identity;
        private String credential;
        private String hardwareId;
        private Properties overrides;
        private String imageId;
        private String imagePattern;
        private String imageOwner;
        /**
         * Starts at 0, which means no minimum RAM.
         */
        private int minRam;
        private String vcloudIpAddressAllocationMode;
        private Properties restProperties;

        public Builder(String provider, String identity) {
            this.provider = provider;
            this.identity = identity;
        }

        public Builder credential(String val) {
            this.credential = val;
            return this;
        }

        public Builder hardwareId(String val) {
            this.hardwareId = val;
            return this;
        }

        public Builder overrides(Properties val) {
            this.overrides = val;
            return this;
        }

        public Builder imageId(String val) {
            this.imageId = val;
            return this;
        }

        /** A regular expression that the image's name or description must match. */
        public Builder imagePattern(String val) {
            this.imagePattern = val;
            return this;
        }

        public Builder imageOwner(String val) {
            this.imageOwner = val;
            return this;
        }

        /** In MB; 0 for no minimum. */
        public Builder minRam(int val) {
            this.minRam = val;
            return this;
        }

        /** The name of an {@link IpAddressAllocationMode} (vCloud providers only), or null. */
        public Builder vcloudIpAddressAllocationMode(String val) {
            this.vcloudIpAddressAllocationMode = val;
            return this;
        }

        public Builder restProperties(Properties val) {
            this.restProperties = val;
            return this;
        }

        public JCloudsConfiguration build() {
            return new JCloudsConfiguration(this);
        }
    }

    private final String provider;
    private final String identity;
    private final String credential;
    private final String hardwareId;
    private final Properties overrides;
    private final String imageId;
    private final String imagePattern;
    private final String imageOwner;
    private final int minRam;
    private final String vcloudIpAddressAllocationMode;
    private final Properties restProperties;

    /**
     * The Properties objects are held by reference, not copied.
     */
    private JCloudsConfiguration(Builder builder) {
        this.provider = builder.provider;
        this.identity = builder.identity;
        this.credential = builder.credential;
        // An empty optional string becomes null, so "" means unset. The credential is kept exactly
        // as given.
        this.hardwareId = emptyToNull(builder.hardwareId);
        this.overrides = (builder.overrides != null) ? builder.overrides : new Properties();
        this.imageId = emptyToNull(builder.imageId);
        this.imagePattern = emptyToNull(builder.imagePattern);
        this.imageOwner = emptyToNull(builder.imageOwner);
        this.minRam = builder.minRam;
        this.vcloudIpAddressAllocationMode = emptyToNull(builder.vcloudIpAddressAllocationMode);
        this.restProperties = (builder.restProperties != null) ? builder.restProperties : new Properties();
    }

    private static String emptyToNull(String val) {
        // Only the empty string becomes null; for example, " " is kept as it is.
        return (val != null && val.length() > 0) ? val : null;
    }

    public String getProvider() {
        return provider;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCredential() {
        return credential;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public Properties getOverrides() {
        return overrides;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePattern() {
        return imagePattern;
    }

    public String getImageOwner() {
        return imageOwner;
    }

    public int getMinRam() {
        return minRam;
    }

    public String getVcloudIpAddressAllocationMode() {
        return vcloudIpAddressAllocationMode;
    }

    public Properties getRestProperties() {
        return restProperties;
    }

    /**
     * A new context on the provider, logged in with the identity and credential; the caller closes
     * it. The image owner, if any, becomes the owner whose images an EC2 provider lists.
     */
    public ComputeServiceContext newComputeServiceContext() {
        // Built fresh for each call, so the stored overrides are never changed.
        Properties contextOverrides = new Properties();
        if (imageOwner != null) {
            contextOverrides.setProperty(EC2_AMI_OWNERS_PROPERTY, imageOwner);
        }
        // The overrides are applied after the image owner, so an override of the same key wins.
        // For example, image owner "123" with an override of "456" for that key lists owner "456".
        contextOverrides.putAll(overrides);

        ComputeServiceContextFactory factory;
        // With no custom providers, only the providers jclouds itself knows can be used.
        if (restProperties.isEmpty()) {
            factory = new ComputeServiceContextFactory();
        } else {
            // The providers jclouds knows, plus those defined here
            Properties allRestProperties = new Properties();
            // jclouds' bundled provider definitions are loaded first and this configuration's
            // entries second, so a custom definition with the same key replaces the bundled one.
            allRestProperties.putAll(RestContextFactory.getPropertiesFromResource("/rest.properties"));
            allRestProperties.putAll(restProperties);
            factory = new ComputeServiceContextFactory(allRestProperties);
        }
        LOG.fine("Creating jclouds context: provider="+provider+"; identity="+identity);
        // No extra Guice modules are passed to the context.
        return factory.createContext(provider, identity, credential, Collections.<Module>emptySet(), contextOverrides);
    }

    /**
     * The template for a node at that location of the provider: the image by id, else the first
     * whose name (or description, if matchDescription) matches the image pattern; the hardware by
     * id and minimum RAM where given.
     */
    public Template newTemplate(ComputeService computeService, String providerLocationId, boolean matchDescription) {
        // A new builder for each call, taken from the given compute service.
        TemplateBuilder builder = computeService.templateBuilder();
        // With a null location, the location is left for jclouds to pick.
        if (providerLocationId != null) {
            builder.locationId(providerLocationId);
        }
        // An image id takes precedence; when one is set, the pattern is ignored.
        if (imageId != null) {
            builder.imageId(imageId);
        } else if (imagePattern != null) {
            // matchDescription chooses whether the pattern is tested against the image description
            // or the image name.
            if (matchDescription) {
                builder.imageDescriptionMatches(imagePattern);
            } else {
                builder.imageNameMatches(imagePattern);
            }
        }
        if (hardwareId != null) {
            builder.hardwareId(hardwareId);
        }
        // Only a positive value is applied, so 0 and negative values both mean no minimum.
        if (minRam > 0) {
            builder.minRam(minRam);
        }
        Template result = builder.build();
        if (vcloudIpAddressAllocationMode != null) {
            // The mode is applied after build, on the template's options. The name is upper-cased
            // before lookup, so "pool" finds POOL; a name that is not a constant makes valueOf
            // throw IllegalArgumentException.
            result.getOptions().as(VCloudTemplateOptions.class).ipAddressAllocationMode(IpAddressAllocationMode.valueOf(vcloudIpAddressAllocationMode.toUpperCase()));
        }
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the credential, the overrides and the custom provider properties.
        return "JCloudsConfiguration[provider="+provider+"; identity="+identity+"; imageId="+imageId+"; imagePattern="+imagePattern
                +"; imageOwner="+imageOwner+"; hardwareId="+hardwareId+"; minRam="+minRam+"]";
    }
}
