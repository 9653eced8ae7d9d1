/*
 * Builds Jetty security handlers from a realm name, a users file, extra users and a list of path
 * constraints. The instance method loads a HashUserRealm from the file on every call, adds the
 * extra users with their roles, and passes the realm to the static newSecurityHandler with digest
 * authentication. That static method is shared with UsernamePasswordSecurityHandlerFactory. It
 * picks the authenticator from the method name and turns each ConstraintConfig, in list order,
 * into one authenticated ConstraintMapping.
 */
package com.soltator.util.web.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mortbay.jetty.security.BasicAuthenticator;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.DigestAuthenticator;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.UserRealm;

/**
 * Digest authentication against a users file, plus optional extra users, with a role constraint
 * per path spec.
 * <p>
 * The users file has one line per user, in the form {@code user: password,role1,role2}. The
 * password may be plain, {@code MD5:<hex of md5(user:realm:password)>} or (usable with basic
 * authentication only) {@code CRYPT:<crypt>}. Lines starting with '#' are comments.
 * <p>
 * When several path specs match a request, only the most specific one applies, so a role listed on
 * a narrower path spec reaches that path only.
 */
public class RealmSecurityHandlerFactory implements SecurityHandlerFactory {

    /**
     * Users with one of the given roles may reach the paths matching pathSpec (e.g. "/*" or
     * "/bundles/fetch"), relative to the server's request prefix.
     */
    public static class ConstraintConfig {
        public final String name;
        public final String[] roles;
        public final String pathSpec;

        public ConstraintConfig(String name, String[] roles, String pathSpec) {
            this.name = name;
            // The roles array is copied, so later changes to the caller's array do not alter the
            // constraint.
            this.roles = roles.clone();
            this.pathSpec = pathSpec;
        }

        @Override
        public String toString() {
            return name+"="+Arrays.asList(roles)+"@"+pathSpec;
        }
    }

    /**
     * A user known to the server in addition to those in the users file.
     */
    public static class AdditionalUser {
        public final String username;
        public final String password;
        public final String[] roles;

        public AdditionalUser(String username, String password, String[] roles) {
            this.username = username;
            this.password = password;
            this.roles = roles.clone();
        }

        @Override
        public String toString() {
            // Shows name and roles only; the password never appears in toString.
            return username+Arrays.asList(roles);
        }
    }

    private final String realm;
    private final File usersFile;
    private final List<ConstraintConfig> constraints;
    private final Collection<AdditionalUser> additionalUsers;

    public RealmSecurityHandlerFactory(String realm, File usersFile, List<ConstraintConfig> constraints) {
        this(realm, usersFile, constraints, Collections.<AdditionalUser>emptyList());
    }

    public RealmSecurityHandlerFactory(String realm, File usersFile, List<ConstraintConfig> constraints, Collection<AdditionalUser> additionalUsers) {
        this.realm = realm;
        this.usersFile = usersFile;
        // Both collections are copied, so changes the caller makes after construction are not seen
        // by later handlers.
        this.constraints = new ArrayList<ConstraintConfig>(constraints);
        this.additionalUsers = new ArrayList<AdditionalUser>(additionalUsers);
    }

    /**
     * Reads the users file afresh.
     * 
     * @throws IOException if the users file cannot be read
     */
    @Override
    public SecurityHandler newSecurityHandler() throws IOException {
        HashUserRealm userRealm = new HashUserRealm(realm, usersFile.getAbsolutePath());
        // Extra users are put into the realm only after the users file has been read into it.
        for (AdditionalUser user : additionalUsers) {
            userRealm.put(user.username, user.password);
            for (String role : user.roles) {
                userRealm.addUserToRole(user.username, role);
            }
        }
        // Always digest here; basic authentication is only reached through the static method.
        return newSecurityHandler(userRealm, Constraint.__DIGEST_AUTH, constraints);
    }

    /**
     * @param authMethod "DIGEST" or "BASIC"
     */
    static SecurityHandler newSecurityHandler(UserRealm userRealm, String authMethod, List<ConstraintConfig> constraints) {
        SecurityHandler result = new SecurityHandler();
        result.setUserRealm(userRealm);
        result.setAuthMethod(authMethod);
        // The method name is compared ignoring case, and any other value fails here, when a
        // handler is built, not at construction.
        if (Constraint.__DIGEST_AUTH.equalsIgnoreCase(authMethod)) {
            result.setAuthenticator(new DigestAuthenticator());
        } else if (Constraint.__BASIC_AUTH.equalsIgnoreCase(authMethod)) {
            result.setAuthenticator(new BasicAuthenticator());
        } else {
            throw new IllegalArgumentException("Unsupported authentication method "+authMethod+" (must be DIGEST or BASIC)");
        }

        ConstraintMapping[] mappings = new ConstraintMapping[constraints.size()];
        for (int i = 0; i < mappings.length; i++) {
            ConstraintConfig config = constraints.get(i);
            Constraint constraint = new Constraint();
            constraint.setName(config.name);
            constraint.setRoles(config.roles);
            // Each path spec requires an authenticated user holding one of the listed roles.
            constraint.setAuthenticate(true);

            mappings[i] = new ConstraintMapping();
            mappings[i].setConstraint(constraint);
            mappings[i].setPathSpec(config.pathSpec);
        }
        result.setConstraintMappings(mappings);
        return result;
    }

    @Override
    public String toString() {
        // Extra users appear through their own toString, so without passwords.
        return "RealmSecurityHandlerFactory[realm="+realm+"; usersFile="+usersFile+"; constraints="+constraints+
                "; additionalUsers="+additionalUsers+"]";
    }
}
