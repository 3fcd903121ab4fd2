// Stand-in for the host server's hudson.model.labels.LabelAtom: only what this project uses.
package hudson.model.labels;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * One label assigned to a node.
 */
public class LabelAtom {

    @NonNull
    private final String name;

    public LabelAtom(@NonNull String name) {
        this.name = name;
    }

    /**
     * @return the label's name
     */
    @NonNull
    public String getDisplayName() {
        return name;
    }
}
