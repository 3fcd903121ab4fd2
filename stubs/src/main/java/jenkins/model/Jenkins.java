// Stand-in for the host server's jenkins.model.Jenkins: only what this project uses.
package jenkins.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Node;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host server itself: one instance, holding its nodes.
 */
public final class Jenkins {

    private static final Jenkins INSTANCE = new Jenkins();

    @NonNull
    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    private Jenkins() {
    }

    /**
     * @return the one instance
     */
    @NonNull
    public static Jenkins get() {
        return INSTANCE;
    }

    /**
     * @return the nodes, in the order they were added
     */
    @NonNull
    public List<Node> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * @param node the node to add
     */
    public void addNode(@NonNull Node node) {
        nodes.add(node);
    }

    /**
     * @param node the node to remove
     */
    public void removeNode(@NonNull Node node) {
        nodes.remove(node);
    }
}
