/*
 * Holds the settings for SSH-based deployment: the machine registry login and its spreadsheet and
 * worksheet names, plus the SSH username and a private key, given either inline as text or as a
 * file path. The properties constructor reads each field by its public key constant, and
 * toProperties writes non-null fields back over the superclass output, so a key that was absent
 * stays absent on a round trip. generateResourceProvisionerConf differs in one way: when the key
 * file exists locally, it inlines the file's contents as SSH_KEY, so the receiver gets the key
 * text rather than a local path.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SshAccountConfig extends AccountConfig {
    private static final long serialVersionUID = -7385271221840856891L;
    
    public static final String MACHINE_REGISTRY_USERNAME_PROPERTY = "MACHINE_REGISTRY_USERNAME";
    public static final String MACHINE_REGISTRY_PASSWORD_PROPERTY = "MACHINE_REGISTRY_PASSWORD";
    public static final String MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY = "MACHINE_REGISTRY_SPREADSHEET_NAME";
    public static final String MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY = "MACHINE_REGISTRY_WORKSHEET_NAME";
    public static final String SSH_KEY_FILE_PROPERTY = "SSH_KEY_FILE";
    public static final String SSH_KEY_PROPERTY = "SSH_KEY";
    public static final String SSH_USERNAME_PROPERTY = "SSH_USERNAME";

    /**
     * The no-arg instance has every field null, so all seven keys are skipped and only what the
     * superclass writes for a default instance comes back.
     */
    public static Properties defaultProperties() {
        return new SshAccountConfig().toProperties();
    }
    
    /**
     * Both default ports are fixed at 0 here instead of the superclass defaults.
     */
    @Override public int getDefaultMontereyNodePort() {
        return 0;
    }
    @Override public int getDefaultMontereyHubLppPort() {
        return 0;
    }
    
    protected String machineRegistryUsername;
    protected String machineRegistryPassword;
    protected String machineRegistrySpreadsheetName;
    protected String machineRegistryWorksheetName;

    protected File sshKeyFile;
    protected String sshKey;
    protected String sshUsername;
    
    public SshAccountConfig() {
    }
    
    /**
     * props must not be null; a key missing from props leaves the matching field null, which the
     * later writers treat as unset.
     */
    public SshAccountConfig(Properties props) {
        super(props);
        
        this.machineRegistryUsername = props.getProperty(MACHINE_REGISTRY_USERNAME_PROPERTY);
        this.machineRegistryPassword = props.getProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY);
        this.machineRegistrySpreadsheetName = props.getProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY);
        this.machineRegistryWorksheetName = props.getProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY);
        
        // A missing, empty or whitespace-only SSH_KEY_FILE gives null, so "  " means no file. A
        // non-blank value is used untrimmed, so " /k " keeps its spaces in the path.
        this.sshKeyFile = props.containsKey(SSH_KEY_FILE_PROPERTY) && props.getProperty(SSH_KEY_FILE_PROPERTY).trim().length() > 0 ? new File(props.getProperty(SSH_KEY_FILE_PROPERTY)) : null;
        this.sshKey = props.getProperty(SSH_KEY_PROPERTY);
        this.sshUsername = props.getProperty(SSH_USERNAME_PROPERTY);
    }

    /**
     * Each field is written only when non-null, and the key file is written as its path, which the
     * properties constructor turns back into a File.
     */
    @Override
    public Properties toProperties() {
        Properties result = super.toProperties();
        if (machineRegistryUsername != null) {
            result.setProperty(MACHINE_REGISTRY_USERNAME_PROPERTY,  machineRegistryUsername);
        }
        if (machineRegistryPassword != null) {
            result.setProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY,  machineRegistryPassword);
        }
        if (machineRegistrySpreadsheetName != null) {
            result.setProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY,  machineRegistrySpreadsheetName);
        }
        if (machineRegistryWorksheetName != null) {
            result.setProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY,  machineRegistryWorksheetName);
        }
        if (sshKeyFile != null) {
            result.setProperty(SSH_KEY_FILE_PROPERTY,  sshKeyFile.getPath());
        }
        if (sshKey != null) {
            result.setProperty(SSH_KEY_PROPERTY,  sshKey);
        }
        if (sshUsername != null) {
            result.setProperty(SSH_USERNAME_PROPERTY,  sshUsername);
        }
        
        return result;
    }
    
    /**
     * The registry and username entries are written just as in toProperties; only the SSH key
     * handling differs.
     */
    @Override public Properties generateResourceProvisionerConf() {
        Properties result = super.generateResourceProvisionerConf();
        if (machineRegistryUsername != null) {
            result.setProperty(MACHINE_REGISTRY_USERNAME_PROPERTY,  machineRegistryUsername);
        }
        if (machineRegistryPassword != null) {
            result.setProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY,  machineRegistryPassword);
        }
        if (machineRegistrySpreadsheetName != null) {
            result.setProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY,  machineRegistrySpreadsheetName);
        }
        if (machineRegistryWorksheetName != null) {
            result.setProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY,  machineRegistryWorksheetName);
        }
        // An existing key file wins: its bytes become SSH_KEY and its path is kept in
        // SSH_KEY_FILE, so any inline sshKey is dropped. If the file is set but missing on disk,
        // the inline key is used if present, and no path is written.
        if (sshKeyFile != null && sshKeyFile.exists()) {
            byte[] data;
            try {
                data = StreamUtils.getBytesFromStream(new FileInputStream(sshKeyFile));
            } catch (IOException e) { throw ExceptionUtils.throwRuntime("Exception while opening "+sshKeyFile, e); }
            // The bytes are decoded with the platform default charset.
            result.setProperty(SSH_KEY_PROPERTY,  new String(data));

            result.setProperty(SSH_KEY_FILE_PROPERTY,  sshKeyFile.getPath());
        } else if (sshKey != null) {
            result.setProperty(SSH_KEY_PROPERTY,  sshKey);
        }
        if (sshUsername != null) {
            result.setProperty(SSH_USERNAME_PROPERTY,  sshUsername);
        }
        
        return result;
    }
    
    public String getMachineRegistryUsername() {
        return machineRegistryUsername;
    }

    public void setMachineRegistryUsername(String machineRegistryUsername) {
        this.machineRegistryUsername = machineRegistryUsername;
    }

    public String getMachineRegistryPassword() {
        return machineRegistryPassword;
    }

    public void setMachineRegistryPassword(String machineRegistryPassword) {
        this.machineRegistryPassword = machineRegistryPassword;
    }


    public String getMachineRegistrySpreadsheetName() {
        return machineRegistrySpreadsheetName;
    }

    public void setMachineRegistrySpreadsheetName(String machineRegistrySpreadsheetName) {
        this.machineRegistrySpreadsheetName = machineRegistrySpreadsheetName;
    }

    public String getMachineRegistryWorksheetName() {
        return machineRegistryWorksheetName;
    }

    public void setMachineRegistryWorksheetName(String machineRegistryWorksheetName) {
        this.machineRegistryWorksheetName = machineRegistryWorksheetName;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public File getSshKeyFile() {
        return sshKeyFile;
    }

    /**
     * SshDeploymentService.newNetwork sets this to the temporary file it writes an inline key
     * into.
     */
    public void setSshKeyFile(File sshKeyFile) {
        this.sshKeyFile = sshKeyFile;
    }

    public String getSshKey() {
        return sshKey;
    }
    
    public void setSshKey(String sshKey) {
        this.sshKey = sshKey;
    }
}
