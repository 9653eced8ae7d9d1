package com.soltator.monterey.control.basic;

/**
 * Encapsulates the knowledge of how to interpret a Monterey deployment descriptor. 
 * The client only needs to know that it is a descriptor which can be deployed.
 */
public interface MontereyDeploymentDescriptorMarker {

}
