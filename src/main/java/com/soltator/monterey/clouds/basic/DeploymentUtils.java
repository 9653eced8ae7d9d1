/*
 * Static helpers that turn web-API deployment settings into files and checked values. They
 * validate a list of user credentials, write those users and the web server settings out as
 * temporary files, pick out the admin credential, and resolve an optional logging override file.
 * The methods share no state, and the private constructor stops instantiation. Validation and
 * admin lookup both match the exact, case-sensitive role text "admin", so a list that passes
 * checkWebUsersConfValid always lets findWebApiAdminCredential return rather than throw.
 */
package com.soltator.monterey.clouds.basic;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FileUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.mortbay.jetty.security.Credential;

public class DeploymentUtils {

    private static final Logger LOG = Loggers.getLogger(DeploymentUtils.class);
    
    private DeploymentUtils() {
    }
    
    /**
     * Checks that the credentials are acceptable for the following:
     * <ul>
     *   <li>Have at least one user
     *   <li>Have at least one user with "admin" role
     * </ul>
     * 
     * @throws IllegalArgumentException
     */
    public static void checkWebUsersConfValid(List<UserCredentialsConfig> webApiCredentials) {
        if (webApiCredentials.isEmpty()) {
            throw new IllegalArgumentException("Must specify web-api user credentials");
        }
        
        boolean found = false;
        // Stops at the first entry whose role equals "admin" exactly; "Admin" or a null role does
        // not count.
        for (UserCredentialsConfig credential : webApiCredentials) {
            if ("admin".equals(credential.getRole())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Must specify web-api user with admin credentials");
        }
    }

    /*
     * TODO handle non-ASCII password
     * TODO expand the characters that can be put in the users-conf file
     */
    public static File toEncryptedWebUsersConfFile(Collection<UserCredentialsConfig> webApiCredentials) {
        // Each user becomes one line "username: digest,role". For user bob with role client, the
        // line is "bob: " followed by the digest, a comma and "client".
        StringBuilder fileContents = new StringBuilder();
        String cryptPassword;
        int cryptsalt = 8;
        
        try {
            for (UserCredentialsConfig user : webApiCredentials) {
                // MD5 of user:realm:password, which the web API's digest authentication can check (it cannot check CRYPT)
                cryptPassword = Credential.MD5.digest(user.getUsername()+":"+user.getRealm()+":"+user.getPassword());
                fileContents.append(user.getUsername()+": "+cryptPassword+","+user.getRole()+"\n");
            }
            // The file name starts with monterey-web-users, and its bytes come from
            // String.getBytes() in the platform default charset.
            return FileUtils.makeTempFileOnDisk("monterey-web-users", fileContents.toString().getBytes());
        } catch (IOException e) {
            // The method declares no checked exceptions, so a failure writing the temp file
            // reaches callers through ExceptionUtils.throwRuntime instead.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public static File toWebConfFile(WebConfig webConfig) {
        StringBuilder contents = new StringBuilder();
        
        try {
            // Writes properties-style key=value lines, one per setting, in a fixed order: port,
            // protocol, then the three SSL entries.
            contents.append("port" ).append("=").append(webConfig.port).append("\n");
            contents.append("protocol" ).append("=").append(webConfig.protocol).append("\n");
            contents.append("ssl.keystore" ).append("=").append(webConfig.getSslKeystore()).append("\n");
            contents.append("ssl.keystore.password" ).append("=").append(webConfig.getSslKeystorePassword()).append("\n");
            contents.append("ssl.keyPassword" ).append("=").append(webConfig.getSslKeyPassword()).append("\n");
            
            // FIXME tmp file - place somewhere predictable
            return FileUtils.makeTempFileOnDisk("webConf", contents.toString().getBytes());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    
    /**
     * Returns the first admin-role entry in list order, converted with toUserCredentials. Later
     * admins are ignored, and a list with no admin throws IllegalArgumentException.
     */
    public static CredentialsConfig findWebApiAdminCredential(List<UserCredentialsConfig> webApiCredentials) {
        for (UserCredentialsConfig user : webApiCredentials) {
            if ("admin".equals(user.getRole())) {
                return user.toUserCredentials();
            }
        }
        throw new IllegalArgumentException("No admin credentials available");
    }
    
    public static File toValidLoggingFileOrNull(String loggingFileOverrideName) {
        // A null name yields null without logging. Any other name is wrapped as a File, relative
        // to the working directory, and checked by the File overload.
        return (loggingFileOverrideName != null) ? toValidLoggingFileOrNull(new File(loggingFileOverrideName)) : null;
    }

    public static File toValidLoggingFileOrNull(File suggestedLoggingFileOverride) {
        File result;
        if (suggestedLoggingFileOverride != null) {
            // isFile() is false both for a missing path and for a directory, so either one is
            // logged and dropped rather than failing the caller.
            if (suggestedLoggingFileOverride.isFile()) {
                result = suggestedLoggingFileOverride;
            } else {
                LOG.warning("Logging override file does not exist (ignoring): "+suggestedLoggingFileOverride);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }
}
