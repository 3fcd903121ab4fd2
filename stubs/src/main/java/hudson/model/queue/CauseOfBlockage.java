// Stand-in for the host server's hudson.model.queue.CauseOfBlockage: only what this project uses.
package hudson.model.queue;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.jvnet.localizer.Localizable;

/**
 * Why a queued item cannot run now.
 */
public abstract class CauseOfBlockage {

    /**
     * @return the reason, in the current locale
     */
    @NonNull
    public abstract String getShortDescription();

    /**
     * @param message the reason
     * @return a cause whose short description is the message, formatted when asked for
     */
    @NonNull
    public static CauseOfBlockage fromMessage(@NonNull Localizable message) {
        return new CauseOfBlockage() {
            @Override
            public String getShortDescription() {
                return message.toString();
            }
        };
    }
}
