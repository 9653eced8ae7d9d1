/*
 * Two authentication modes, each giving its server-side name through getServerMethod; WebApiClient
 * sends credentials preemptively only for BASIC and leaves DIGEST to the server's challenge.
 */
package com.soltator.util.web;

/**
 * One of either digest or basic, how the client will authenticate against the server.
 *
 */
public enum AuthenticationMethod {

    DIGEST {
        @Override
        public String getServerMethod() {
            return "DIGEST";
        }
    },

    BASIC {
        @Override
        public String getServerMethod() {
            return "BASIC";
        }
    };

    public static final String DEFAULT_REALM = "monterey-management";

    public abstract String getServerMethod();
}
