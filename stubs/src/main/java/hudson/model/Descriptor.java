// Stand-in for the host server's hudson.model.Descriptor: only what this project uses.
package hudson.model;

/**
 * Describes a configurable type to the host's configuration pages.
 *
 * @param <T> the described type
 */
public abstract class Descriptor<T> {

    /**
     * @return the name shown for the described type
     */
    public abstract String getDisplayName();
}
