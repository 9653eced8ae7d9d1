/*
 * Describes one control-client session. initialize binds it to a name and a CdmControlClientTool.
 * The session then exposes the control-plane accessor, cached node and segment records, and the
 * plumber, policy, activity, geography and network views. Deploy and undeploy checks return reason
 * strings, and reset, release and shutdown manage the session's lifetime. A progress-monitor
 * callback pair and a do-nothing monitor are nested for long-running work.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;

import java.util.Map;

public interface ControlClientSession {

    public String getName();

    /**
     * Marking interface parameters final has no effect on implementations, which may declare them
     * either way.
     */
    public void initialize(final String name, final CdmControlClientTool cdmTool);

    public void reset();

    public boolean isResetDestructive();

    public void shutdown();

    public String getSessionId();

    public ClassLoadingContext getClassLoaderContext();

    public CdmControlClientTool getControlClientTool();

    public CdmClock getCurrentDemoClock();

    public boolean getUsesHubLpps();

    public ControlPlaneClientApi getControlPlaneAccessor();

    public void release();

    /**
     * Node records are keyed by NodeId and segment records by segment ID string, the same keys
     * that NodeListProvider.lookup and SegmentListProvider.getSegmentRecord take.
     */
    public Map<NodeId, NodeRecord> getCachedNodeInfo();

    public Map<String, SegmentRecord> getCachedSegmentRecords();

    public String getReasonCannotUndeployApplication();

    public String getReasonCannotDeployApplication();

    public void undeployApplication();

    public void resetApplicationAccessor();

    /**
     * The overloads add first the descriptor text and then a BundleSet; the no-argument form takes
     * neither.
     */
    public void resetApplicationAccessor(final String appDescriptor);

    public void resetApplicationAccessor(final String appDescriptor, final BundleSet bundleSet);

    public void resetControlPlaneAccessor();

    public CdmPlumber getPlumber();

    public CdmPolicyManager getPolicyManager();

    public CdmActivityInfo getActivityInfo();

    public GeographySupport getGeographySupport();

    public CdmNetworkInfo getNetworkInfo();

    public boolean isValid();

    public void syncClock();

    /**
     * Hands a task the progress monitor it reports to; NullCdmProgressMonitor.instance() can be
     * passed when no progress needs tracking.
     */
    interface RunnableWithMonitor {
        public void run(final CdmProgressMonitor monitor);
    }

    interface CdmProgressMonitor {
        public void beginTask(String name, int totalWork);

        public void subTask(String sub);

        public void worked(int work);

        public void done();

        public boolean isCanceled();

        public void setCanceled(boolean value);
    }

    
    /**
     * Classes nested in an interface are implicitly public and static, so this no-op monitor is
     * reachable from any package.
     */
    static final class NullCdmProgressMonitor implements CdmProgressMonitor {
        @Override public void beginTask(String name, int totalWork) {}
        @Override public void subTask(String name) {}
        @Override public void worked(int work) {}
        @Override public void done() {}
        /**
         * Always false, even after setCanceled(true), because setCanceled stores nothing; a task
         * given this monitor cannot be cancelled through it.
         */
        @Override public boolean isCanceled() { return false; }
        @Override public void setCanceled(boolean canceled) {}
        private static final NullCdmProgressMonitor instance = new NullCdmProgressMonitor();
        public static NullCdmProgressMonitor instance() { return instance; }
        /**
         * The private constructor limits the class to the one shared instance returned by
         * instance().
         */
        private NullCdmProgressMonitor() {}
    }
}
