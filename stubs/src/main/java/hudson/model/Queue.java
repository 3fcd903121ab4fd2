// Stand-in for the host server's hudson.model.Queue: only the nested types this project uses.
package hudson.model;

/**
 * The host's build queue.
 */
public class Queue {

    /**
     * A queued item that is ready to be handed to an executor.
     */
    public static class BuildableItem {
    }

    /**
     * A build that runs on an {@link Executor}.
     */
    public interface Executable extends Runnable {
    }
}
