/*
 * Checks the dispatcher as the host finds it, through the extension lookup, against two nodes on
 * separate machines that are each capped at 1 by a max label. The node with one busy executor must
 * be refused and the idle one accepted.
 */
package hudson.plugins.throttleconcurrents;

import static hudson.plugins.throttleconcurrents.SharedHardwareThrottleManagerTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.ExtensionList;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.QueueTaskDispatcher;

import java.util.List;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThrottleQueueTaskDispatcherTest {

    @AfterEach
    void removeNodes() {
        Jenkins.get().getNodes().forEach(Jenkins.get()::removeNode);
    }

    @Test
    void blocksANodeWhoseMachineIsFullWhileAnotherMachineCanTake() {
        List<QueueTaskDispatcher> dispatchers = ExtensionList.lookup(QueueTaskDispatcher.class);
        // The test providers are extensions too, but lookup keeps only classes assignable to the
        // dispatcher type, so exactly one is expected.
        assertEquals(1, dispatchers.size());
        QueueTaskDispatcher dispatcher = assertInstanceOf(ThrottleQueueTaskDispatcher.class, dispatchers.get(0));

        Node full = node("full", 1, "THROTTLE_SHARED_HARDWARE=DISPATCH_FULL THROTTLE_SHARED_HARDWARE_MAX=DISPATCH_FULL:1");
        Node free = node("free", 0, "THROTTLE_SHARED_HARDWARE=DISPATCH_FREE THROTTLE_SHARED_HARDWARE_MAX=DISPATCH_FREE:1");

        Queue.BuildableItem item = new Queue.BuildableItem();
        // full already uses weight 1 of its capacity 1, so one more build would exceed it; free
        // uses 0 and has room.
        assertNotNull(dispatcher.canTake(full, item));
        assertNull(dispatcher.canTake(free, item));
    }
}
