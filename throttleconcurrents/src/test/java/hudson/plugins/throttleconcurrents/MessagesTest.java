/*
 * Runs every listed accessor of the plug-in's Messages through one check. The String accessor and
 * the underscore-prefixed Localizable accessor, called with the same arguments, must give equal
 * text. That text must not be blank or contain the key, and each given argument must appear in it,
 * in the order passed. Accessors without arguments are checked only for equality and for a
 * non-blank text free of the key.
 */
package hudson.plugins.throttleconcurrents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.jvnet.localizer.Localizable;

class MessagesTest {

    @Test
    void everyAccessorGivesTextHoldingItsArguments() {
        assertText("OnlyOneWithMatchingParameters", Messages.ThrottleQueueTaskDispatcher_OnlyOneWithMatchingParameters(),
                Messages._ThrottleQueueTaskDispatcher_OnlyOneWithMatchingParameters());
        assertText("MaxCapacityOnNode", Messages.ThrottleQueueTaskDispatcher_MaxCapacityOnNode(7),
                Messages._ThrottleQueueTaskDispatcher_MaxCapacityOnNode(7), "7");
        assertText("ThrottleMatrixProjectOptions", Messages.ThrottleMatrixProjectOptions_DisplayName(),
                Messages._ThrottleMatrixProjectOptions_DisplayName());
        // HW_A, 5 and 6 must appear in that order, so a text that put 6 before 5 fails unless
        // another 6 follows the 5.
        assertText("SharedHardwareCapacity", Messages.ThrottleQueueTaskDispatcher_SharedHardwareCapacity("HW_A", 5, 6),
                Messages._ThrottleQueueTaskDispatcher_SharedHardwareCapacity("HW_A", 5, 6), "HW_A", "5", "6");
        assertText("MaxCapacityTotal", Messages.ThrottleQueueTaskDispatcher_MaxCapacityTotal(8),
                Messages._ThrottleQueueTaskDispatcher_MaxCapacityTotal(8), "8");
        assertText("NoSuchCategory", Messages.ThrottleJobProperty_DescriptorImpl_NoSuchCategory("cat-x"),
                Messages._ThrottleJobProperty_DescriptorImpl_NoSuchCategory("cat-x"), "cat-x");
        assertText("BuildPending", Messages.ThrottleQueueTaskDispatcher_BuildPending(),
                Messages._ThrottleQueueTaskDispatcher_BuildPending());
    }

    /** Checks that both forms give the same text, without the key and with the arguments in order. */
    private static void assertText(String key, String text, Localizable localizable, String... arguments) {
        assertEquals(text, localizable.toString());
        assertFalse(text.isBlank() || text.contains(key), text);
        // from moves to the start of each match, not past it, so the next argument is searched
        // from there; an argument repeated in the list would match the same place again.
        int from = 0;
        for (String argument : arguments) {
            from = text.indexOf(argument, from);
            // indexOf returns -1 when the argument is not found from that point, which fails here
            // with the whole text as message.
            assertTrue(from >= 0, text);
        }
    }
}
