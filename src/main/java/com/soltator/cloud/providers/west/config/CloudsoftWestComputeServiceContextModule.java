/*
 * Extends vCloud's compute-service module and overrides only the template it provides, so
 * templates built from it select images whose name matches
 * JCloudsAccountConfig.DEFAULT_IMAGE_PATTERN.
 */
package com.soltator.cloud.providers.west.config;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.vcloud.compute.config.VCloudComputeServiceContextModule;

import com.google.inject.Injector;

/**
 * The compute service of the west provider: vCloud's, except that a template that names no image
 * takes the Monterey image (by name).
 */
public class CloudsoftWestComputeServiceContextModule extends VCloudComputeServiceContextModule {

    @Override
    protected TemplateBuilder provideTemplate(Injector injector, TemplateBuilder template) {
        // The injector is not used, and the template's other settings are kept as passed in.
        return template.imageNameMatches(JCloudsAccountConfig.DEFAULT_IMAGE_PATTERN);
    }
}
