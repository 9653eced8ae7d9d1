/*
 * Serializable holder for one user's username, password, role and realm, convertible into an HTTP
 * CredentialsConfig or a BasicCredential. The public constructors reject a null in any field.
 * equals and hashCode compare all four fields, and both toString and the null-check message mask
 * the password.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.Serializable;

public class UserCredentialsConfig implements Serializable {
    private static final long serialVersionUID = -2137062934597382994L;

    private String username;
    private String password;
    private String role;
    private String realm;

    @SuppressWarnings("unused") private UserCredentialsConfig() {}
    
    public UserCredentialsConfig(String username, String password, String role) {
        // Defaults the realm to monterey-management.
        this(username, password, role, "monterey-management");
    }
    
    public UserCredentialsConfig(String username, String password, String role, String realm) {
        if (username == null || password == null || role == null || realm == null) {
            // The message shows which argument was null, but prints ***** for a present password,
            // never its value.
            throw new NullPointerException("Must not be null: username="+username+"; password="+(password != null ? "*****" : null)+"; role="+role+"; realm="+realm);
        }
        
        this.username = username;
        this.password = password;
        this.role = role;
        this.realm = realm;
    }
    
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getRole() { return role; }
    public String getRealm() { return realm; }
    
    /**
     * The role is carried into neither conversion: the HTTP form takes username, password, realm
     * and the HTTP_AUTH.METHOD constant, and the basic form takes only username and password.
     */
    public CredentialsConfig toUserCredentials() {
        return new CredentialsConfig(username, password, realm, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }
    
    public BasicCredential toBasicCredential() {
        return new BasicCredential(username, password);
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserCredentialsConfig)) return false;
        UserCredentialsConfig o = (UserCredentialsConfig) other;
        return username.equals(o.username) &&
                password.equals(o.getPassword()) &&
                role.equals(o.getRole()) &&
                realm.equals(o.realm);
    }
    
    @Override
    public int hashCode() {
        // Standard 17/31 combination: with field hash codes a, b, c and d, the result is
        // ((((17*31+a)*31+b)*31+c)*31+d), and int overflow simply wraps.
        int result = 17;
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + role.hashCode();
        result = 31 * result + realm.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        // A non-empty password prints as *****, and an empty one as <empty>.
        return "username="+username+"; password="+(password != null && password.length() > 0 ? "*****" : "<empty>")+"; role="+role+"; realm="+realm;
    }
}
