// Stand-in for the host server's hudson.ExtensionList: only what this project uses.
package hudson;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

/**
 * Finds the {@link Extension} classes on the classpath, as the host does.
 */
public final class ExtensionList {

    /** One instance per extension class, kept so that every lookup returns the same objects. */
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private ExtensionList() {
    }

    /**
     * @param type the extension point
     * @return the instances of every indexed extension class assignable to {@code type}
     */
    @NonNull
    public static synchronized <T> List<T> lookup(@NonNull Class<T> type) {
        List<T> found = new ArrayList<>();
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
            try {
                Class<?> extensionClass = (Class<?>) item.element();
                if (type.isAssignableFrom(extensionClass)) {
                    if (!INSTANCES.containsKey(extensionClass)) {
                        INSTANCES.put(extensionClass, item.instance());
                    }
                    found.add(type.cast(INSTANCES.get(extensionClass)));
                }
            } catch (InstantiationException e) {
                throw new IllegalStateException("Cannot create extension " + item.className(), e);
            }
        }
        return Collections.unmodifiableList(found);
    }
}
