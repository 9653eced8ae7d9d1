package com.soltator.monterey.control.api;

/**
 * Constants for different extension point IDs, and the attibute names within the 
 * XML config definitions.
 * 
 */
public final class CdmExtensionPointConstants {

    /**
     * Id for plugin extension point that details the address of the CdmProvider.
     */
    public final static String CONTROL_PLANE_EP_ID = "com.soltator.monterey.controlplane";

    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is the parent element of all data about a given CdmProvider.
     */
    public final static String CP_EXT_ACCESSOR_ELEMENT = "controlPlaneAccessor";

    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is the experimental flag.
     */
    public final static String CP_EXT_EXPERIMENTAL_ATTRIBUTE = "experimental";

    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is the fully qualified class name of the factory to be used.
     */
    public final static String CP_EXT_FACTORY_CLASS_ATTRIBUTE = "factoryClass";

    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is what is used for the url to put in the connect panel.
     */
    public final static String CP_EXT_URL_ATTRIBUTE = "defaultHost";

    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is what is used for the username to put in the connect panel.
     */
    public final static String CP_EXT_USERNAME_ATTRIBUTE = "username";


    /**
     * For plugin extension point providing address of the CdmProvider.
     * This is what is used for the password to put in the connect panel.
     *
     */
    public final static String CP_EXT_PASSWORD_ATTRIBUTE = "password";


    /**
     * Private, so this holder of constants is never instantiated. The values are names read from
     * plugin XML, so changing one breaks existing extension definitions.
     */
    private CdmExtensionPointConstants() {

    }

}
