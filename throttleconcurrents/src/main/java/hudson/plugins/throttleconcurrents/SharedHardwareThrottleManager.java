package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Executor;
import hudson.model.Node;
import hudson.model.labels.LabelAtom;
import hudson.model.queue.CauseOfBlockage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Manages machine-level shared hardware throttling.
 * <p>
 * Nodes are identified by labels matching the configured {@link #labelKey} prefix
 * (e.g. {@code THROTTLE_SHARED_HARDWARE=HW_MACHINE_1}). Each node with that label
 * belongs to the named machine and contributes its weight for every busy executor.
 * <p>
 * Shared hardware capacity is configured per machine via {@link MachineCapacityPair},
 * by {@link MachineCapacityProvider} extensions, or discovered from node labels.
 */
public final class SharedHardwareThrottleManager {

    private static final Logger LOGGER = Logger.getLogger(SharedHardwareThrottleManager.class.getName());

    /** Default label key used to mark nodes as shared hardware */
    public static final String DEFAULT_LABEL_KEY = "THROTTLE_SHARED_HARDWARE";
    /** Default label key used to mark the maximum weight capacity of a machine */
    public static final String DEFAULT_MAX_LABEL_KEY = "THROTTLE_SHARED_HARDWARE_MAX";

    @NonNull
    private String labelKey;
    @NonNull
    private String maxLabelKey;
    @NonNull
    private List<MachineCapacityPair> machineCapacities;

    /**
     * Cache for machine max capacities to avoid repeated iteration over
     * machineCapacities and nodes on every queue dispatch cycle.
     * Invalidated when {@link #setMachineCapacities(List)} is called.
     */
    private final Map<String, Integer> capacityCache = new ConcurrentHashMap<>();

    /**
     * Tracks the last time we logged "no max capacity configured" per machine,
     * to avoid flooding fine logs on every queue cycle.
     */
    private final Map<String, Long> lastNoCapacityLogTime = new ConcurrentHashMap<>();

    /** Minimum interval between repeated "no capacity" log lines for the same machine (ms). */
    private static final long NO_CAPACITY_LOG_INTERVAL_MS = 30_000L;

    /**
     * How long the capacity cache entry is considered fresh (ms).
     * After expiry, {@link #getMaxCapacity} re-resolves capacity from external
     * providers and node labels to pick up dynamically added/removed nodes.
     */
    private static final long CAPACITY_CACHE_TTL_MS = 10_000L;

    /**
     * Tracks when each cache entry was last refreshed, for TTL-based invalidation.
     */
    private final Map<String, Long> capacityCacheTime = new ConcurrentHashMap<>();

    /**
     * Extension point for providing machine capacities.
     * Implementations contribute via {@code @Extension}; the lowest non-negative
     * value among them and any explicitly configured capacity is used.
     */
    public interface MachineCapacityProvider {
        /**
         * Return explicit max capacity for a machine, or -1 if this provider
         * has no opinion. Same semantics as {@link #getMaxCapacity}.
         */
        int getMaxCapacity(@NonNull String machineName);
    }

    /**
     * Create with default values.
     */
    public SharedHardwareThrottleManager() {
        // With no pairs, limits come only from providers and max labels.
        this.labelKey = DEFAULT_LABEL_KEY;
        this.maxLabelKey = DEFAULT_MAX_LABEL_KEY;
        this.machineCapacities = new ArrayList<>();
    }

    @DataBoundConstructor
    public SharedHardwareThrottleManager(
            @NonNull String labelKey,
            @NonNull String maxLabelKey,
            @NonNull List<MachineCapacityPair> machineCapacities) {
        // Null or empty keys fall back to the defaults, so labelKey and maxLabelKey are never
        // empty and a key always precedes "=" in the prefix.
        this.labelKey = labelKey != null && !labelKey.isEmpty() ? labelKey : DEFAULT_LABEL_KEY;
        this.maxLabelKey = maxLabelKey != null && !maxLabelKey.isEmpty() ? maxLabelKey : DEFAULT_MAX_LABEL_KEY;
        // Copied so later edits to the caller's list are not seen. getMachineCapacities returns
        // this internal list, and only setMachineCapacities clears the cache.
        this.machineCapacities = machineCapacities != null ? new ArrayList<>(machineCapacities) : new ArrayList<>();
    }

    @NonNull
    public String getLabelKey() {
        return labelKey;
    }

    @DataBoundSetter
    public void setLabelKey(@NonNull String labelKey) {
        // Key changes do not clear the capacity cache, so cached capacities keep the old key's
        // result for up to 10 s, while node parsing uses the new key at once.
        this.labelKey = labelKey != null && !labelKey.isEmpty() ? labelKey : DEFAULT_LABEL_KEY;
    }

    @NonNull
    public String getMaxLabelKey() {
        return maxLabelKey;
    }

    @DataBoundSetter
    public void setMaxLabelKey(@NonNull String maxLabelKey) {
        // Same cache behaviour as setLabelKey.
        this.maxLabelKey = maxLabelKey != null && !maxLabelKey.isEmpty() ? maxLabelKey : DEFAULT_MAX_LABEL_KEY;
    }

    @NonNull
    public List<MachineCapacityPair> getMachineCapacities() {
        return machineCapacities;
    }

    @DataBoundSetter
    public void setMachineCapacities(@NonNull List<MachineCapacityPair> machineCapacities) {
        this.machineCapacities = machineCapacities != null ? new ArrayList<>(machineCapacities) : new ArrayList<>();
        // Invalidate the capacity cache so new config takes effect immediately
        capacityCache.clear();
        capacityCacheTime.clear();
        // Also resets the rate limit, so the "no capacity" line can log again right after
        // reconfiguration.
        lastNoCapacityLogTime.clear();
    }

    /**
     * Extract shared hardware machine info from a node's label atoms.
     *
     * @param node Jenkins node
     * @return machine name and weight if the node carries the shared hardware label,
     *         null otherwise
     */
    @CheckForNull
    public MachineInfo parseNodeLabels(@NonNull Node node) {
        Set<LabelAtom> labels = node.getAssignedLabels();
        // A node without assigned labels is not treated as shared hardware.
        if (labels == null) {
            return null;
        }

        String machineName = null;
        int weight = 1;

        for (LabelAtom label : labels) {
            String labelName = label.getDisplayName();
            // The "=" in the prefix keeps the max label from matching as a machine label: with the
            // default keys, "THROTTLE_SHARED_HARDWARE_MAX=M:3" has "_" after the key, not "=".
            if (labelName.startsWith(labelKey + "=")) {
                String value = labelName.substring(labelKey.length() + 1);
                MachineInfo parsed = parseMachineValue(value);
                // Only the first valid machine label counts; which one comes first depends on the
                // label set's iteration order.
                if (parsed != null && machineName == null) {
                    // Use first machine label found
                    machineName = parsed.machineName;
                    weight = parsed.weight;
                }
            }
        }

        if (machineName == null) {
            return null;
        }
        return new MachineInfo(machineName, weight);
    }

    /**
     * Parse a machine label value in the format {@code MACHINE_NAME:WEIGHT}.
     * <p>
     * If the colon is missing, weight defaults to 1. Empty names return null.
     * Weight values less than 1 or not numeric default to 1.
     *
     * @param value the label value (format: {@code MACHINE_NAME} or {@code MACHINE_NAME:WEIGHT})
     * @return parsed machine info, or null if value is invalid
     */
    @CheckForNull
    private MachineInfo parseMachineValue(@NonNull String value) {
        if (value.isEmpty()) {
            return null;
        }
        String machineName;
        int weight = 1;

        // Splitting on the last colon lets names contain colons: "A:B:2" gives name "A:B" and
        // weight 2. A colon at either end is not a separator, so ":2" and "M:" become names as
        // they stand, with weight 1.
        int colonIdx = value.lastIndexOf(':');
        if (colonIdx > 0 && colonIdx < value.length() - 1) {
            machineName = value.substring(0, colonIdx);
            // Trimmed so "M: 3" parses as 3. A bad or below-1 weight falls back to 1 but keeps the
            // name, so "M:x" and "M:0" both give name "M" and weight 1.
            String weightStr = value.substring(colonIdx + 1).trim();
            try {
                weight = Integer.parseInt(weightStr);
                if (weight < 1) {
                    LOGGER.log(Level.FINE, "Shared hardware weight {0} is less than 1, defaulting to 1 for machine {1}",
                            new Object[]{weightStr, machineName});
                    weight = 1;
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINE, "Shared hardware weight \"{0}\" is not a valid number, defaulting to 1 for machine {1}",
                        new Object[]{weightStr, machineName});
                weight = 1;
            }
        } else {
            machineName = value;
        }

        if (machineName.isEmpty()) {
            return null;
        }
        return new MachineInfo(machineName, weight);
    }

    /**
     * Discover max capacity for a machine by scanning node labels matching
     * the configured {@code maxLabelKey} prefix (e.g. {@code THROTTLE_SHARED_HARDWARE_MAX=MACHINE:3}).
     * <p>
     * When multiple nodes carry different max values for the same machine, the
     * minimum is taken.
     * </p>
     *
     * @param machineName the machine to look up
     * @return max weight capacity found via labels, or -1 if no label matches
     */
    private int discoverMaxCapacityFromNodes(@NonNull String machineName) {
        // The capacity is the weight part of the max label, so parseMachineValue's rules apply:
        // "M" or "M:0" yields capacity 1, never 0.
        int maxCapacity = -1;
        Jenkins jenkins = Jenkins.get();
        for (Node node : jenkins.getNodes()) {
            MachineInfo nodeInfo = parseNodeLabels(node);
            // Max labels are read only from nodes that are themselves on this machine, and the
            // name inside the max label must also match.
            if (nodeInfo == null || !nodeInfo.machineName.equals(machineName)) {
                continue;
            }
            Set<LabelAtom> labels = node.getAssignedLabels();
            if (labels == null) {
                continue;
            }
            for (LabelAtom label : labels) {
                String labelName = label.getDisplayName();
                if (labelName.startsWith(maxLabelKey + "=")) {
                    String value = labelName.substring(maxLabelKey.length() + 1);
                    MachineInfo parsed = parseMachineValue(value);
                    if (parsed != null && parsed.machineName.equals(machineName)) {
                        // Lowest wins across nodes: max labels of 3 and 5 give 3.
                        if (maxCapacity < 0 || parsed.weight < maxCapacity) {
                            maxCapacity = parsed.weight;
                            LOGGER.log(Level.FINE, "Discovered max capacity {0} for machine {1} from node {2}",
                                    new Object[]{parsed.weight, machineName, node.getDisplayName()});
                        }
                    }
                }
            }
        }
        return maxCapacity;
    }

    /**
     * Get the maximum weight capacity for a machine.
     * Takes the lowest value from external {@link MachineCapacityProvider} extensions
     * and explicit {@link #machineCapacities}; label-discovered capacity is only
     * applied when no explicit config exists for the machine.
     * <p>
     * Results are cached with a time-to-live ({@link #CAPACITY_CACHE_TTL_MS}) so
     * that auto-discovered capacities expire and re-resolve from node labels when
     * nodes are dynamically added or removed.
     * </p>
     *
     * @param machineName the machine name
     * @return the maximum weight capacity, or -1 if no constraint is configured
     */
    public int getMaxCapacity(@NonNull String machineName) {
        // Check cache first (with TTL so dynamically added/removed nodes are picked up)
        Long cachedTime = capacityCacheTime.get(machineName);
        // A cached entry, whether a limit or -1, is reused for up to 10 s; after that the whole
        // resolution runs again, including provider calls and a scan of all nodes.
        if (cachedTime != null && (System.currentTimeMillis() - cachedTime) < CAPACITY_CACHE_TTL_MS) {
            Integer cached = capacityCache.get(machineName);
            if (cached != null) {
                return cached;
            }
        }

        // Resolve capacity: external provider, then explicit config, then label fallback.
        int maxCapacity = -1;
        // Set by any pair naming this machine, even one less restrictive than a provider; it then
        // turns off the label fallback.
        boolean hasConfiguredCapacity = false;

        // Providers are the MachineCapacityProvider implementations registered as extensions; each
        // one is called on every cache miss.
        List<MachineCapacityProvider> providers = ExtensionList.lookup(MachineCapacityProvider.class);
        for (MachineCapacityProvider provider : providers) {
            int providerCapacity = provider.getMaxCapacity(machineName);
            // Negative means no opinion; zero or more takes part in the minimum.
            if (providerCapacity >= 0) {
                // Use the most restrictive (lowest non-negative) value if multiple providers report
                if (maxCapacity < 0 || providerCapacity < maxCapacity) {
                    maxCapacity = providerCapacity;
                    LOGGER.log(Level.FINE, "External provider {0} returned capacity {1} for machine {2}",
                            new Object[]{provider.getClass().getName(), providerCapacity, machineName});
                }
            }
        }
        for (MachineCapacityPair pair : machineCapacities) {
            if (pair.getMachineName() != null && pair.getMachineName().equals(machineName)) {
                // A pair with no weight counts as capacity 1. Several pairs for one machine also
                // resolve to the lowest.
                int configured = pair.getMaxWeight();
                hasConfiguredCapacity = true;
                // Explicit config applies only if it is more restrictive
                if (maxCapacity < 0 || configured < maxCapacity) {
                    maxCapacity = configured;
                }
            }
        }

        // Use label-discovered capacity only when no explicit config exists,
        // and only if it is lower than any provider value.
        int discoveredCapacity = -1;
        // Labels count only when no pair names this machine, and even then they can only lower a
        // provider value. Example: provider 4 and label 2 give 2; pair 6 and label 2 give 6 and
        // log the mismatch.
        if (!hasConfiguredCapacity) {
            discoveredCapacity = discoverMaxCapacityFromNodes(machineName);
            if (discoveredCapacity >= 0) {
                if (maxCapacity < 0 || discoveredCapacity < maxCapacity) {
                    maxCapacity = discoveredCapacity;
                }
            }
        } else {
            // With configured capacity, the discovered capacity is only used to
            // report mismatches; the configured value is kept.
            discoveredCapacity = discoverMaxCapacityFromNodes(machineName);
            if (discoveredCapacity >= 0 && discoveredCapacity != maxCapacity) {
                LOGGER.log(Level.FINE,
                        "Machine {0}: configured capacity {1} differs from label-discovered capacity {2}; using configured value",
                        new Object[]{machineName, maxCapacity, discoveredCapacity});
            }
        }

        // Cache result (with timestamp for TTL-based expiry in future calls)
        if (maxCapacity >= 0) {
            capacityCache.put(machineName, maxCapacity);
            capacityCacheTime.put(machineName, System.currentTimeMillis());
            return maxCapacity;
        }

        // Cache -1 to avoid repeated lookups for unconstrained machines
        capacityCache.put(machineName, -1);
        capacityCacheTime.put(machineName, System.currentTimeMillis());
        return -1;
    }

    /**
     * Count the current weight capacity used on a machine: for every node on the
     * machine, the number of busy executors times the node's weight.
     *
     * @param machineName the machine name
     * @return sum of busy executors times weight for nodes on this machine
     */
    public int getCurrentWeightUsed(@NonNull String machineName) {
        Jenkins jenkins = Jenkins.get();
        int totalWeight = 0;
        for (Node node : jenkins.getNodes()) {
            MachineInfo info = parseNodeLabels(node);
            if (info == null || !info.machineName.equals(machineName)) {
                continue;
            }
            // Count executors running on this node that are actually busy
            int runningExecutors = 0;
            Computer computer = node.toComputer();
            if (computer != null) {
                for (Executor executor : computer.getAllExecutors()) {
                    // An executor counts only while it is busy and holds an executable.
                    if (executor.isBusy() && executor.getCurrentExecutable() != null) {
                        runningExecutors++;
                    }
                }
            }
            // Example: a node of weight 2 with 3 running executors adds 6. A node without a
            // Computer adds nothing.
            totalWeight += runningExecutors * info.weight;
        }
        return totalWeight;
    }

    /**
     * Check if scheduling the given node would exceed its machine's capacity.
     *
     * @param node the node the task wants to run on
     * @return null if OK, CauseOfBlockage if capacity exceeded
     */
    @CheckForNull
    public CauseOfBlockage checkMachineCapacity(@NonNull Node node) {
        MachineInfo info = parseNodeLabels(node);
        if (info == null) {
            return null; // Not a shared hardware node
        }

        int maxCapacity = getMaxCapacity(info.machineName);
        // -1 means no limit, so the task is not blocked here.
        if (maxCapacity < 0) {
            // No capacity constraint configured for this machine.
            // Rate-limit: only log once per NO_CAPACITY_LOG_INTERVAL_MS per machine,
            // since checkMachineCapacity is called on every queue dispatch cycle.
            long now = System.currentTimeMillis();
            Long lastLogged = lastNoCapacityLogTime.get(info.machineName);
            if (lastLogged == null || (now - lastLogged) >= NO_CAPACITY_LOG_INTERVAL_MS) {
                lastNoCapacityLogTime.put(info.machineName, now);
                LOGGER.log(Level.FINE, "No max capacity configured for machine {0} on node {1}, skipping shared hardware throttle",
                        new Object[]{info.machineName, node.getDisplayName()});
            }
            return null;
        }

        // Warn if this specific node can never run on this machine
        // (weight exceeds total machine capacity).
        if (maxCapacity < info.weight) {
            LOGGER.log(Level.WARNING,
                    "Machine {0}: configured capacity {1} is less than node {2} weight {3}; this node can never accept work",
                    new Object[]{info.machineName, maxCapacity, node.getDisplayName(), info.weight});
        }

        // Check for any nodes whose weight exceeds total machine capacity —
        // they would never be able to schedule.
        warnInsufficientCapacityForNodes(info.machineName, maxCapacity);

        int currentWeight = getCurrentWeightUsed(info.machineName);
        int remaining = maxCapacity - currentWeight;

        // The whole weight of the new task must fit. Example: capacity 4, used 3 and node weight 2
        // leave 1, so the task is blocked; weight 1 would be allowed.
        if (remaining < info.weight) {
            LOGGER.log(Level.FINE, "Machine {0} at capacity: {1}/{2} weight used, need {3} more",
                    new Object[]{info.machineName, currentWeight, maxCapacity, info.weight});
            // Arguments follow the message's order: machine name, weight used, capacity.
            return CauseOfBlockage.fromMessage(
                    Messages._ThrottleQueueTaskDispatcher_SharedHardwareCapacity(
                            info.machineName, currentWeight, maxCapacity));
        }

        return null;
    }

    /**
     * Log warnings for any nodes on the given machine whose weight exceeds
     * the machine's total capacity — they would never be able to schedule.
     *
     * @param machineName the machine to check
     * @param maxCapacity the real machine capacity (already verified >= 0)
     */
    private void warnInsufficientCapacityForNodes(@NonNull String machineName, int maxCapacity) {
        // Scans every node on each capacity check; unlike the capacity itself, this result is not
        // cached.
        Jenkins jenkins = Jenkins.get();
        for (Node node : jenkins.getNodes()) {
            MachineInfo info = parseNodeLabels(node);
            if (info != null && info.machineName.equals(machineName) && info.weight > maxCapacity) {
                LOGGER.log(Level.WARNING,
                        "Machine {0}: configured capacity {1} is less than node {2} weight {3}; this node can never accept work",
                        new Object[]{machineName, maxCapacity, node.getDisplayName(), info.weight});
            }
        }
    }

    /**
     * Holds machine name and weight parsed from a node label.
     */
    public static final class MachineInfo {
        /**
         * When built by parseMachineValue, the name is never empty and the weight is at least 1.
         */
        @NonNull
        final String machineName;
        final int weight;

        MachineInfo(@NonNull String machineName, int weight) {
            this.machineName = machineName;
            this.weight = weight;
        }

        @NonNull
        public String getMachineName() {
            return machineName;
        }

        public int getWeight() {
            return weight;
        }
    }

    /**
     * Pairs a machine name with its maximum weight capacity.
     */
    public static final class MachineCapacityPair extends AbstractDescribableImpl<MachineCapacityPair> {

        private String machineName;
        /**
         * Integer rather than int so an unset form field stays null; getMaxWeight turns that into
         * 1.
         */
        private Integer maxWeight;

        @DataBoundConstructor
        public MachineCapacityPair(String machineName, Integer maxWeight) {
            this.machineName = machineName;
            this.maxWeight = maxWeight;
        }

        public String getMachineName() {
            return machineName;
        }

        public Integer getMaxWeight() {
            // Default to 1 when not explicitly configured
            if (maxWeight == null) {
                return 1;
            }
            return maxWeight;
        }

        @Extension
        public static class DescriptorImpl extends Descriptor<MachineCapacityPair> {
            @Override
            public String getDisplayName() {
                return "";
            }
        }
    }
}
