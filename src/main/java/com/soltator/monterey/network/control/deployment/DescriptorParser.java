/*
 * Parses descriptor text with the grammar parser. When the parsed name is exactly the empty
 * string, the application descriptor is rebuilt with the config file name as its name. Apart from
 * RuntimeInterruptedException, every exception is wrapped in DescriptorInitializationException, so
 * callers catch one runtime type for a bad descriptor.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.io.Reader;

public class DescriptorParser {

    public static MontereyDeploymentDescriptor parseDeploymentDescriptor(Reader r, String confFile) {
        try {
            MontereyDeploymentDescriptor result = ApplicationDeploymentDescriptorParserAndGrammar.parse(r);
            
            // Written as "".equals so that a null name neither throws nor gets replaced; only an
            // empty name falls back to confFile.
            if ("".equals(result.getName())) {
                result = setNameToConfFile(result, confFile);
            }

            return result;
        } catch (RuntimeInterruptedException e) {
            // Interruption is rethrown unchanged so it is not reported as a bad descriptor.
            throw e;
        } catch(Exception e) {
            throw new DescriptorInitializationException(e);
        }
    }
    
    /**
     * Both builders start from copies of the original and override only the name and the
     * application descriptor, so all other settings carry over.
     */
    private static MontereyDeploymentDescriptor setNameToConfFile(MontereyDeploymentDescriptor originalDescriptor, String confFile) {
        MontereyApplicationDescriptor newAppDescriptor = new MontereyApplicationDescriptor.Builder(originalDescriptor.getApplicationDescriptor())
                .name(confFile)
                .build();
        
        return new MontereyDeploymentDescriptor.Builder(originalDescriptor)
                .appDescriptor(newAppDescriptor)
                .build();
    }

    public static class DescriptorInitializationException extends KnownRuntimeException {
        private static final long serialVersionUID = 311762053891710901L;

        public DescriptorInitializationException(String summary) { super(summary); }
        /**
         * The message is copied from the cause and is null if the cause has none.
         */
        public DescriptorInitializationException(Throwable cause) { super(cause.getMessage(), cause); }
    }
}
