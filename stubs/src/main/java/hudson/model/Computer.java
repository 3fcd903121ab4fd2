// Stand-in for the host server's hudson.model.Computer: only what this project uses.
package hudson.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The running side of a {@link Node}: its executors.
 */
public class Computer {

    @NonNull
    private final List<Executor> executors = new ArrayList<>();

    Computer(int numExecutors) {
        for (int i = 0; i < numExecutors; i++) {
            executors.add(new Executor());
        }
    }

    /**
     * @return every executor of this computer, idle or busy
     */
    @NonNull
    public List<Executor> getAllExecutors() {
        return Collections.unmodifiableList(executors);
    }
}
