package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.QueueTaskDispatcher;

/**
 * Joins the shared-hardware throttle to the host's queue: on every dispatch cycle the host asks
 * this extension whether a node may take a queued item.
 */
@Extension
public class ThrottleQueueTaskDispatcher extends QueueTaskDispatcher {

    @NonNull
    private final SharedHardwareThrottleManager sharedHardwareThrottleManager = new SharedHardwareThrottleManager();

    /**
     * @return the manager, whose properties the host's configuration binding sets
     */
    @NonNull
    public SharedHardwareThrottleManager getSharedHardwareThrottleManager() {
        return sharedHardwareThrottleManager;
    }

    @Override
    @CheckForNull
    public CauseOfBlockage canTake(Node node, Queue.BuildableItem item) {
        return sharedHardwareThrottleManager.checkMachineCapacity(node);
    }
}
