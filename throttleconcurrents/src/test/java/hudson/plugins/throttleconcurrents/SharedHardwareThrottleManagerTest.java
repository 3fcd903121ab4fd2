/*
 * Exercises the shared-hardware manager against nodes registered with the host. It covers how a
 * node's labels name its machine and weight, how a machine's capacity is chosen among the two
 * providers below, configured pairs and max labels, how the weight in use is summed over busy
 * executors, and when checkMachineCapacity blocks a node. Nodes added through node() stay in the
 * host's shared list until removeNodes runs after each test, so a test that reads every node sees
 * only its own.
 */
package hudson.plugins.throttleconcurrents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.Extension;
import hudson.model.Node;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityPair;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityProvider;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineInfo;

import java.util.List;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedHardwareThrottleManagerTest {

    /** Has an opinion only on its own machines. */
    @Extension
    public static class LowProvider implements MachineCapacityProvider {
        @Override
        public int getMaxCapacity(String machineName) {
            // Returns -1 for any machine other than PROVIDED and ZERO; the capacity test expects
            // -1 overall for a machine no source knows.
            return machineName.equals("PROVIDED") ? 4 : machineName.equals("ZERO") ? 0 : -1;
        }
    }

    /** A second opinion on the same machines. */
    @Extension
    public static class HighProvider implements MachineCapacityProvider {
        @Override
        public int getMaxCapacity(String machineName) {
            return machineName.equals("PROVIDED") ? 6 : machineName.equals("ZERO") ? 3 : -1;
        }
    }

    /** Adds a host node with {@code busy + 1} executors, {@code busy} of them running a build. */
    static Node node(String name, int busy, String labels) {
        // busy + 1 executors always leaves one idle, the one a queued item would take; start only
        // records the empty build, which is enough to mark the executor busy.
        Node node = new Node(name, labels, busy + 1);
        for (int i = 0; i < busy; i++) {
            node.toComputer().getAllExecutors().get(i).start(() -> { });
        }
        Jenkins.get().addNode(node);
        return node;
    }

    @AfterEach
    void removeNodes() {
        // getNodes is a view over a copy-on-write list, whose forEach walks a snapshot, so
        // removing nodes during the walk is allowed.
        Jenkins.get().getNodes().forEach(Jenkins.get()::removeNode);
    }

    private static String describe(MachineInfo info) {
        // Gives machine/weight, or null when no machine was found, so one assertEquals checks both
        // parts.
        return info == null ? null : info.getMachineName() + "/" + info.getWeight();
    }

    @Test
    void labelsNameTheMachineAndItsWeight() {
        SharedHardwareThrottleManager manager = new SharedHardwareThrottleManager();
        assertEquals("A:B/2", describe(manager.parseNodeLabels(new Node("n", "x THROTTLE_SHARED_HARDWARE=A:B:2", 1))));
        // M:x and M:0 both give weight 1, so a non-numeric or zero weight falls back to 1, while
        // an empty value names no machine at all.
        assertEquals("M/1", describe(manager.parseNodeLabels(new Node("n", "THROTTLE_SHARED_HARDWARE=M:x", 1))));
        assertEquals("M/1", describe(manager.parseNodeLabels(new Node("n", "THROTTLE_SHARED_HARDWARE=M:0", 1))));
        assertNull(manager.parseNodeLabels(new Node("n", "THROTTLE_SHARED_HARDWARE=", 1)));
        // Only the exact key names a machine; a _MAX label on its own gives null.
        assertNull(manager.parseNodeLabels(new Node("n", "THROTTLE_SHARED_HARDWARE_MAX=M:3", 1)));

        manager.setLabelKey("HW");
        // With the key changed to HW, the label under the default key is ignored and HW=K:3 is
        // read.
        assertEquals("K/3", describe(manager.parseNodeLabels(new Node("n", "THROTTLE_SHARED_HARDWARE=M HW=K:3", 1))));
    }

    @Test
    void capacityIsTheLowestOfProvidersPairsOrMaxLabels() {
        SharedHardwareThrottleManager manager = new SharedHardwareThrottleManager();
        // The lower provider answer wins: 4 rather than 6 for PROVIDED, and 0 rather than 3 for
        // ZERO, so a zero is kept, not skipped.
        assertEquals(4, manager.getMaxCapacity("PROVIDED"));
        assertEquals(0, manager.getMaxCapacity("ZERO"));

        node("a", 0, "THROTTLE_SHARED_HARDWARE=LABELLED THROTTLE_SHARED_HARDWARE_MAX=LABELLED:3");
        node("b", 0, "THROTTLE_SHARED_HARDWARE=LABELLED:2 THROTTLE_SHARED_HARDWARE_MAX=LABELLED:2");
        node("c", 0, "THROTTLE_SHARED_HARDWARE=OTHER THROTTLE_SHARED_HARDWARE_MAX=LABELLED:1");
        // Node a says 3 and node b says 2; node c's max label names LABELLED with 1, but c sits on
        // OTHER, and the expected 2 shows that only nodes on the machine itself count.
        assertEquals(2, manager.getMaxCapacity("LABELLED"));
        assertEquals(-1, manager.getMaxCapacity("UNKNOWN"));

        // Once pairs are set they replace providers and labels even when higher: 3 below the
        // providers' 4, but 5 above the label's 2, and 7 for a machine nothing else knew.
        manager.setMachineCapacities(List.of(new MachineCapacityPair("PROVIDED", 3),
                new MachineCapacityPair("LABELLED", 5), new MachineCapacityPair("UNKNOWN", 7)));
        assertEquals(3, manager.getMaxCapacity("PROVIDED"));
        assertEquals(5, manager.getMaxCapacity("LABELLED"));
        assertEquals(7, manager.getMaxCapacity("UNKNOWN"));
    }

    @Test
    void weightInUseIsBusyExecutorsTimesWeightOverTheMachinesNodes() {
        node("heavy", 2, "THROTTLE_SHARED_HARDWARE=USED:3");
        node("light", 1, "THROTTLE_SHARED_HARDWARE=USED");
        node("idle", 0, "THROTTLE_SHARED_HARDWARE=USED:5");
        node("elsewhere", 1, "THROTTLE_SHARED_HARDWARE=ELSEWHERE");
        // heavy gives 2 busy × 3 = 6 and light 1 × 1 = 1; idle adds nothing despite weight 5, and
        // elsewhere is on another machine, so 6 + 1 = 7.
        assertEquals(7, new SharedHardwareThrottleManager().getCurrentWeightUsed("USED"));
    }

    @Test
    void checkMachineCapacityBlocksOnlyWhatDoesNotFit() {
        SharedHardwareThrottleManager manager = new SharedHardwareThrottleManager("HW", "HW_MAX",
                List.of(new MachineCapacityPair("FULL", 4), new MachineCapacityPair("ZERO_PAIR", 0)));
        // A node without the machine label, and a machine with no pair, provider or max label, are
        // not blocked, even with three busy executors.
        assertNull(manager.checkMachineCapacity(node("plain", 0, "linux")));
        assertNull(manager.checkMachineCapacity(node("unlimited", 3, "HW=FREE")));

        node("busy", 3, "HW=FULL");
        // busy already uses 3 of FULL's 4; light adds weight 1 and fits exactly, while heavy would
        // reach 5 and is blocked, the message carrying the machine, the current use 3 and the
        // capacity 4.
        assertNull(manager.checkMachineCapacity(node("light", 0, "HW=FULL")));
        assertEquals(Messages.ThrottleQueueTaskDispatcher_SharedHardwareCapacity("FULL", 3, 4),
                manager.checkMachineCapacity(node("heavy", 0, "HW=FULL:2")).getShortDescription());
        // A zero pair blocks even an idle node of weight 1, reporting use 0 of 0.
        assertEquals(Messages.ThrottleQueueTaskDispatcher_SharedHardwareCapacity("ZERO_PAIR", 0, 0),
                manager.checkMachineCapacity(node("zero", 0, "HW=ZERO_PAIR")).getShortDescription());
    }
}
