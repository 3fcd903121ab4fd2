// Stand-in for the host server's hudson.Extension: only what this project uses.
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Marks a class that the host creates and registers at start; SezPoz indexes it at compile time
 * so that {@link ExtensionList#lookup(Class)} finds it on the classpath.
 */
@Indexable(type = Object.class)
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Extension {
}
