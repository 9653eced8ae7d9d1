/*
 * Waits until an instance snapshot has a non-empty public DNS name. refreshState replaces the
 * snapshot through AwsUtils.findInstance, which throws unless exactly one instance comes back. The
 * inherited end state is therefore the instance that carries the hostname, and
 * AwsUtils.runInstance returns it to its caller.
 */
package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;
import com.soltator.monterey.amazon.AwsUtils;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * Check to see if an instance has a valid public hostname.
 *
 */
public class PublicHostnameAvailableCheck extends AmazonInstanceCheck {

    private final static Logger LOG = Loggers.getLogger(PublicHostnameAvailableCheck.class);

    public PublicHostnameAvailableCheck(AmazonEC2 client, Instance instance) {
        super(client, instance);
    }

    @Override
    public boolean poll() {
        String hostname = getInstance().getPublicDnsName();
        // Null and empty both count as not yet assigned, so polling continues.
        if (hostname == null || hostname.length() == 0) {
            LOG.fine("Instance "+getInstanceId()+" has no public DNS name");
            return false;
        }
        LOG.fine("Instance "+getInstanceId()+" now has public DNS name "+hostname);
        return true;
    }

    @Override
    public void refreshState() {
        setInstance(AwsUtils.findInstance(getClient(), getInstanceId()));
    }

    @Override
    public String getDescription() {
        return "Checks if amazon instance "+getInstanceId()+" has a valid hostname";
    }
}
