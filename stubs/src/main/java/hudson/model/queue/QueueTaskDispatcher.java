// Stand-in for the host server's hudson.model.queue.QueueTaskDispatcher: only what this project uses.
package hudson.model.queue;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.Node;
import hudson.model.Queue;

/**
 * Extension point that the host asks, for every node and queued item, whether the node may take it.
 */
public abstract class QueueTaskDispatcher {

    /**
     * @param node the node that would run the item
     * @param item the queued item
     * @return null when the node may take the item, else why not
     */
    @CheckForNull
    public CauseOfBlockage canTake(Node node, Queue.BuildableItem item) {
        return null;
    }
}
