package hudson.plugins.throttleconcurrents;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Static accessors over the plugin's message bundle, with one String and one Localizable method
 * per key; marked for use only inside this plugin.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * The bundle is looked up by this class's package and name; every key used below must exist in
     * it or formatting fails at the call.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.OnlyOneWithMatchingParameters}
     */
    public static String ThrottleQueueTaskDispatcher_OnlyOneWithMatchingParameters( ) {
        // Formats at once with the current locale and returns plain text.
        return holder.format( "ThrottleQueueTaskDispatcher.OnlyOneWithMatchingParameters");
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.OnlyOneWithMatchingParameters}
     */
    public static Localizable _ThrottleQueueTaskDispatcher_OnlyOneWithMatchingParameters( ) {
        // The underscore variants return a Localizable, which keeps the key and arguments and
        // formats only when the text is rendered, so the locale is chosen then rather than here.
        return new Localizable(holder,  "ThrottleQueueTaskDispatcher.OnlyOneWithMatchingParameters");
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.MaxCapacityOnNode}
     */
    public static String ThrottleQueueTaskDispatcher_MaxCapacityOnNode( Object arg1 ) {
        return holder.format( "ThrottleQueueTaskDispatcher.MaxCapacityOnNode", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.MaxCapacityOnNode}
     */
    public static Localizable _ThrottleQueueTaskDispatcher_MaxCapacityOnNode( Object arg1 ) {
        return new Localizable(holder,  "ThrottleQueueTaskDispatcher.MaxCapacityOnNode", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleMatrixProjectOptions.DisplayName}
     */
    public static String ThrottleMatrixProjectOptions_DisplayName( ) {
        return holder.format( "ThrottleMatrixProjectOptions.DisplayName");
    }

    /**
     * @return the localized string for {@code ThrottleMatrixProjectOptions.DisplayName}
     */
    public static Localizable _ThrottleMatrixProjectOptions_DisplayName( ) {
        return new Localizable(holder,  "ThrottleMatrixProjectOptions.DisplayName");
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.SharedHardwareCapacity}
     */
    public static String ThrottleQueueTaskDispatcher_SharedHardwareCapacity( Object arg1, Object arg2, Object arg3 ) {
        // Argument order is fixed by the bundle pattern; checkMachineCapacity passes the machine
        // name, the current weight used and the maximum capacity, in that order.
        return holder.format( "ThrottleQueueTaskDispatcher.SharedHardwareCapacity", arg1, arg2, arg3);
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.SharedHardwareCapacity}
     */
    public static Localizable _ThrottleQueueTaskDispatcher_SharedHardwareCapacity( Object arg1, Object arg2, Object arg3 ) {
        return new Localizable(holder,  "ThrottleQueueTaskDispatcher.SharedHardwareCapacity", arg1, arg2, arg3);
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.MaxCapacityTotal}
     */
    public static String ThrottleQueueTaskDispatcher_MaxCapacityTotal( Object arg1 ) {
        return holder.format( "ThrottleQueueTaskDispatcher.MaxCapacityTotal", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.MaxCapacityTotal}
     */
    public static Localizable _ThrottleQueueTaskDispatcher_MaxCapacityTotal( Object arg1 ) {
        return new Localizable(holder,  "ThrottleQueueTaskDispatcher.MaxCapacityTotal", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleJobProperty.DescriptorImpl.NoSuchCategory}
     */
    public static String ThrottleJobProperty_DescriptorImpl_NoSuchCategory( Object arg1 ) {
        return holder.format( "ThrottleJobProperty.DescriptorImpl.NoSuchCategory", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleJobProperty.DescriptorImpl.NoSuchCategory}
     */
    public static Localizable _ThrottleJobProperty_DescriptorImpl_NoSuchCategory( Object arg1 ) {
        return new Localizable(holder,  "ThrottleJobProperty.DescriptorImpl.NoSuchCategory", arg1);
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.BuildPending}
     */
    public static String ThrottleQueueTaskDispatcher_BuildPending( ) {
        return holder.format( "ThrottleQueueTaskDispatcher.BuildPending");
    }

    /**
     * @return the localized string for {@code ThrottleQueueTaskDispatcher.BuildPending}
     */
    public static Localizable _ThrottleQueueTaskDispatcher_BuildPending( ) {
        return new Localizable(holder,  "ThrottleQueueTaskDispatcher.BuildPending");
    }

}
