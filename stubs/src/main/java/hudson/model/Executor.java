// Stand-in for the host server's hudson.model.Executor: only what this project uses.
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Runs one build at a time on a {@link Computer}.
 */
public class Executor {

    @CheckForNull
    private volatile Queue.Executable currentExecutable;

    /**
     * Starts a build on this executor.
     *
     * @param executable the build
     */
    public void start(@NonNull Queue.Executable executable) {
        currentExecutable = executable;
    }

    /**
     * @return whether a build runs on this executor
     */
    public boolean isBusy() {
        return currentExecutable != null;
    }

    /**
     * @return the running build, or null when idle
     */
    @CheckForNull
    public Queue.Executable getCurrentExecutable() {
        return currentExecutable;
    }
}
