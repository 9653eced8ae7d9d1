/*
 * Serializable holder for a username, password, realm and authentication method. The public
 * constructor stores the four values as given, with no null or format checks, and afterwards only
 * getters expose them.
 */
package com.soltator.util.web.client;

import com.soltator.util.web.AuthenticationMethod;

import java.io.Serializable;

/**
 * Stores the credentials to be used in an authenticated request via a {@link WebApiClient}.
 * 
 * The {@link #getUsername()} and {@link #getPassword()} are the usual credentials for 
 * authentication, while the {@link #getRealm()} and {@link #getAuthMethod()} tell
 * the WebClient how authentication is configured on the server.
 * 
 */
public class CredentialsConfig implements Serializable {

    private static final long serialVersionUID = -695813200206412906L;
    
    /**
     * The constructor does not check these fields, so any of the four may be null.
     */
    private String username;
    private String password;
    private String realm;
    private AuthenticationMethod authMethod;
    
    @SuppressWarnings("unused")
    private CredentialsConfig() {
    }

    public CredentialsConfig(String username, String password, String realm, AuthenticationMethod authMethod) {
        this.username = username;
        this.password = password;
        this.realm = realm; 
        this.authMethod = authMethod; 
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getRealm() { return realm; }
    public AuthenticationMethod getAuthMethod() { return authMethod; }
}
