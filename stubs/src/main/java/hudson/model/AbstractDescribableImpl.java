// Stand-in for the host server's hudson.model.AbstractDescribableImpl: only what this project uses.
package hudson.model;

/**
 * Base of a configurable object described by a {@link Descriptor}.
 *
 * @param <T> the described type
 */
public abstract class AbstractDescribableImpl<T> {
}
