// Does the host server's part, and no more: it registers nodes and capacities the way the host
// would, then asks the plug-ins' queue dispatchers whether each node can take a build.
package example;

import hudson.ExtensionList;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.QueueTaskDispatcher;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityPair;
import hudson.plugins.throttleconcurrents.ThrottleQueueTaskDispatcher;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

/**
 * Arguments: {@code NAME:BUSY:LABELS} adds a node of BUSY+1 executors, BUSY of them running a
 * build; {@code --capacity MACHINE=WEIGHT} configures a machine's capacity.
 */
public final class HostExample {

    private HostExample() {
    }

    /**
     * @param args nodes and capacities, as described on the class
     */
    public static void main(String[] args) {
        System.out.println(hudson.plugins.copyartifact.monitor.Messages.LegacyJobConfigMigrationMonitor_displayName());
        System.out.println(hudson.plugins.copyartifact.monitor.Messages.MigrationModeDisabledMonitor_displayName());

        List<QueueTaskDispatcher> dispatchers = ExtensionList.lookup(QueueTaskDispatcher.class);
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--capacity")) {
                String capacity = args[++i];
                int equals = capacity.lastIndexOf('=');
                for (QueueTaskDispatcher dispatcher : dispatchers) {
                    if (dispatcher instanceof ThrottleQueueTaskDispatcher) {
                        SharedHardwareThrottleManager manager =
                                ((ThrottleQueueTaskDispatcher) dispatcher).getSharedHardwareThrottleManager();
                        List<MachineCapacityPair> pairs = new ArrayList<>(manager.getMachineCapacities());
                        pairs.add(new MachineCapacityPair(capacity.substring(0, equals),
                                Integer.valueOf(capacity.substring(equals + 1))));
                        manager.setMachineCapacities(pairs);
                    }
                }
            } else {
                String[] parts = args[i].split(":", 3);
                int busy = Integer.parseInt(parts[1]);
                Node node = new Node(parts[0], parts[2], busy + 1);
                for (int e = 0; e < busy; e++) {
                    node.toComputer().getAllExecutors().get(e).start(() -> { });
                }
                Jenkins.get().addNode(node);
                nodes.add(node);
            }
        }

        Queue.BuildableItem item = new Queue.BuildableItem();
        for (Node node : nodes) {
            CauseOfBlockage cause = null;
            for (QueueTaskDispatcher dispatcher : dispatchers) {
                if (cause == null) {
                    cause = dispatcher.canTake(node, item);
                }
            }
            System.out.println(node.getDisplayName()
                    + (cause == null ? ": can take" : ": blocked: " + cause.getShortDescription()));
        }
    }
}
