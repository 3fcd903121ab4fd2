/*
 * Checks that each display-name accessor in the monitor's Messages gives the same text as its
 * Localizable form, and that this text is neither blank nor contains the key's own name.
 */
package hudson.plugins.copyartifact.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void everyAccessorGivesTextFromTheBundle() {
        String legacy = Messages.LegacyJobConfigMigrationMonitor_displayName();
        assertEquals(legacy, Messages._LegacyJobConfigMigrationMonitor_displayName().toString());
        // The returned text is the failure message, so a failing run shows what the accessor
        // actually gave.
        assertFalse(legacy.isBlank() || legacy.contains("LegacyJobConfigMigrationMonitor"), legacy);

        String disabled = Messages.MigrationModeDisabledMonitor_displayName();
        assertEquals(disabled, Messages._MigrationModeDisabledMonitor_displayName().toString());
        assertFalse(disabled.isBlank() || disabled.contains("MigrationModeDisabledMonitor"), disabled);
    }
}
