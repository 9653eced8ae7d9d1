/*
 * Specialises the jclouds deployment service for EC2. It supplies a shell snippet that resolves
 * the instance's public hostname, and a statement that exports the account's access keys for root
 * before the app runs. It also reports DESCRIPTION as the image pattern type.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;

import java.util.Arrays;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

public class JCloudsAmazonDeploymentService extends JCloudsDeploymentService {

    /**
     * Reads the public hostname from the EC2 instance meta data.
     */
    @Override
    protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
        // The backticks make the shell substitute the metadata service reply. curl retries up to
        // 20 times and runs silently, so only the hostname ends up in the output.
        return "`curl --silent --retry 20 http://169.254.169.254/latest/meta-data/public-hostname`";
    }

    @Override
    protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
        // The export lines are appended first and then sourced, so later statements in the same
        // run see both variables. The values come from the config's access-key getters.
        return Statements.newStatementList(
                Statements.appendFile("/root/.bash_profile", Arrays.asList("export AWS_ACCESS_KEY_ID="+conf.getPublicAccessKey(), "export AWS_SECRET_ACCESS_KEY="+conf.getSecretAccessKey())),
                Statements.exec("source /root/.bash_profile"));
    }
    
    @Override
    protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
        return JCloudsAccountConfig.ImagePatternType.DESCRIPTION;
    }
}
