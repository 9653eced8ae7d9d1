package com.soltator.util.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;

/**
 * Lets exactly the given users reach every path, authenticating by digest or basic.
 */
public class UsernamePasswordSecurityHandlerFactory implements SecurityHandlerFactory {

    /** The role every listed user gets; the constraint on all paths asks for it. */
    static final String USER_ROLE = "user";

    /**
     * Public entry point, as the constructor is package-private.
     */
    public static class Factory {
        /**
         * @param authMethod "DIGEST" or "BASIC", as given by AuthenticationMethod.getServerMethod()
         */
        public static SecurityHandlerFactory newInstance(String realm, String authMethod, Collection<? extends ServerCredentials> users) {
            return new UsernamePasswordSecurityHandlerFactory(realm, authMethod, users);
        }
    }

    private final String realm;
    private final String authMethod;
    private final List<ServerCredentials> users;

    UsernamePasswordSecurityHandlerFactory(String realm, String authMethod, Collection<? extends ServerCredentials> users) {
        this.realm = realm;
        this.authMethod = authMethod;
        // The users are copied at construction, so users the caller adds later are not served.
        this.users = new ArrayList<ServerCredentials>(users);
    }

    @Override
    public SecurityHandler newSecurityHandler() {
        // No users file is read, so this never throws IOException; an unsupported authMethod
        // throws IllegalArgumentException from the shared builder.
        HashUserRealm userRealm = new HashUserRealm(realm);
        for (ServerCredentials user : users) {
            userRealm.put(user.getName(), user.getPassword());
            userRealm.addUserToRole(user.getName(), USER_ROLE);
        }
        List<RealmSecurityHandlerFactory.ConstraintConfig> constraints = Collections.singletonList(
                new RealmSecurityHandlerFactory.ConstraintConfig(USER_ROLE, new String[] {USER_ROLE}, "/*"));
        return RealmSecurityHandlerFactory.newSecurityHandler(userRealm, authMethod, constraints);
    }

    @Override
    public String toString() {
        // Only the user count is shown, never names or passwords.
        return "UsernamePasswordSecurityHandlerFactory[realm="+realm+"; authMethod="+authMethod+"; users="+users.size()+"]";
    }
}
