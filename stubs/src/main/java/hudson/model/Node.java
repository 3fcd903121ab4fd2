// Stand-in for the host server's hudson.model.Node: only what this project uses.
package hudson.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.labels.LabelAtom;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A machine, or a part of one, that runs builds on its executors.
 */
public class Node {

    @NonNull
    private final String name;
    @NonNull
    private final Set<LabelAtom> labels = new LinkedHashSet<>();
    @NonNull
    private final Computer computer;

    /**
     * @param name the node's name
     * @param labelString the node's labels, separated by spaces
     * @param numExecutors how many builds the node runs at once
     */
    public Node(@NonNull String name, @NonNull String labelString, int numExecutors) {
        this.name = name;
        for (String label : labelString.trim().split("\\s+")) {
            if (!label.isEmpty()) {
                labels.add(new LabelAtom(label));
            }
        }
        this.computer = new Computer(numExecutors);
    }

    /**
     * @return one label atom per label of the node
     */
    @NonNull
    public Set<LabelAtom> getAssignedLabels() {
        return labels;
    }

    /**
     * @return the node's running side, with its executors
     */
    @NonNull
    public Computer toComputer() {
        return computer;
    }

    /**
     * @return the node's name
     */
    @NonNull
    public String getDisplayName() {
        return name;
    }
}
