/*
 * Looks up the display names of two monitors in the resource bundle tied to this class. Each key
 * has a pair of methods: one formats the text at once, and the underscore-prefixed one returns a
 * Localizable that formats it later.
 */
package hudson.plugins.copyartifact.monitor;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Defines string constants.
 * The class name and the field name constitute a resource key.
 */
@Restricted(NoExternalUse.class)
public class Messages {
    /**
     * A single holder, found through this class, is shared by every method below.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String LegacyJobConfigMigrationMonitor_displayName() {
        return holder.format("LegacyJobConfigMigrationMonitor.displayName");
    }

    /**
     * @see #LegacyJobConfigMigrationMonitor_displayName()
     */
    public static Localizable _LegacyJobConfigMigrationMonitor_displayName() {
        // Keeps only the holder and key, so the text is chosen by the locale in force when it is
        // later formatted.
        return new Localizable(holder, "LegacyJobConfigMigrationMonitor.displayName");
    }

    public static String MigrationModeDisabledMonitor_displayName() {
        return holder.format("MigrationModeDisabledMonitor.displayName");
    }

    /**
     * @see #MigrationModeDisabledMonitor_displayName()
     */
    public static Localizable _MigrationModeDisabledMonitor_displayName() {
        return new Localizable(holder, "MigrationModeDisabledMonitor.displayName");
    }

}
