/*
 * Reads the AWS key pair from JVM system properties. Each getter throws an IllegalStateException
 * naming the property when it is unset, so callers never get null.
 */
package com.soltator.monterey.jclouds.amazon;

public class AWSCredentialsFromSystemProperties {

    /**
     * A property that is set but empty is returned as is; only an absent property fails.
     */
    private static String returnValueOrThrowException(String sysProp) {
        String value = System.getProperty(sysProp);
        if (value == null) {
            throw new IllegalStateException("System property "+sysProp+" not set");
        }
        return value;
    }
    
    public static String getAWSAccessKeyId() { return returnValueOrThrowException("AWS_ACCESS_KEY_ID"); }
    public static String getAWSSecretKey() { return returnValueOrThrowException("AWS_SECRET_ACCESS_KEY"); }
}
