/*
 * Runs node creation through a NodeCreator in a fixed order. It obtains a ResourceHandle, creates
 * the machine, tells each listener about the machine and its location, creates the node on it, and
 * then marks the handle as succeeded or failed. createAsync fetches the handle on the caller's
 * thread and runs createSync on a new thread, so callers follow progress through the returned
 * handle. setCreator must be called before either create method.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.List;
import java.util.logging.Logger;

public class NodeCreationCoordinatorImpl implements NodeCreationCoordinator {

    private static final Logger LOG = Loggers.getLogger(NodeProvisioningListener.class);

    /**
     * Set only through setCreator; both create methods throw until it is set.
     */
    private NodeCreator creator;

    @Override
    public void setCreator(final NodeCreator creator) {
        if (creator == null) {
            throw new NullPointerException("creator cannot be null");
        }
        this.creator = creator;
    }

    @Override
    public ResourceHandle createAsync(final CloudProviderAccountAndLocationId accountAndLocationId, final String creationId,
            final PropertiesContext nodeProperties, final List<NodeProvisioningListener> listeners) {

        if (creator == null) {
            throw new NullPointerException("creator cannot be null. Call setCreator first");
        }

        // Obtained on the caller's thread so it can be returned at once and its location can name
        // the thread. Passing it into createSync keeps a second handle from being created.
        final ResourceHandle result = creator.getResourceHandle(accountAndLocationId, creationId);

        Runnable asyncInitialiser = new Runnable() {

            @Override
            public void run() {
                createSync(result, accountAndLocationId, creationId, nodeProperties, listeners);
            }
        };
        String provider = result.getMontereyLocation().getProvider();
        // The thread is named "<provider>-instance-starter". Any exception thrown inside it does
        // not reach the caller of createAsync, who sees the outcome only through the handle.
        CloudsoftThreadFactory.createThread(provider + "-instance-starter", asyncInitialiser, true);

        return result;
    }

    @Override
    public ResourceHandle createSync(ResourceHandle result, final CloudProviderAccountAndLocationId accountAndLocationId,
            final String creationId, final PropertiesContext nodeProperties, final List<NodeProvisioningListener> listeners) {
        if (creator == null) {
            throw new NullPointerException("creator cannot be null. Call setCreator first");
        }
        LOG.info("Coordinator creating a node. creationId:" + creationId);

        // A null handle means createSync was called directly rather than through createAsync, so a
        // handle is obtained here.
        if (result == null) {
            result = creator.getResourceHandle(accountAndLocationId, creationId);
        }
        
        try {
            Machine machine = creator.createMachine(result);

            // Listeners run after the machine exists but before the node is created, so an
            // exception from a listener falls into the general catch and marks the handle failed.
            handleListeners(machine, result.getMontereyLocation(), listeners);

            creator.createNode(result, machine, nodeProperties);

            result.onSuccess();
            return result;
            
        } catch (RuntimeInterruptedException e) {
            // Interruption is propagated without marking the handle as failed
            throw e;
            
        } catch (Exception e) {
            // The handle is marked failed before rethrowing so that anyone waiting on it sees the
            // failure. Checked exceptions are rethrown as unchecked.
            result.onFailure(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    private void handleListeners(SshableMachine m, MontereyLocation location, List<NodeProvisioningListener> listeners) {
        // A null list is treated the same as an empty one.
        if (listeners == null) {
            return;
        }
        for (NodeProvisioningListener listener : listeners) {
            LOG.info(String.format("Calling listener after host has been created. Machine:%s, Listener:%s", m, listener));
            listener.postCreateHost(m, location);
        }

    }
}
