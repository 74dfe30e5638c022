/*
 * Ties a set of lifecycle callbacks to an Activity by adding a fragment with no view that carries
 * them, and later takes that fragment away again. The two methods meet only on the fixed tag:
 * unregister can find the fragment solely through the tag that register added it under.
 */
package optional.voice;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Adds and removes the {@link FragmentLifecycleRegistry} that follows an Activity's lifecycle.
 */
public final class ActivityLifecycleHelper {
    private static final String TAG = "optional.voice.lifecycle";

    private ActivityLifecycleHelper() {}

    public static void register(Activity activity, FragmentLifecycleRegistry.LifecycleCallbacks callbacks) {
        FragmentLifecycleRegistry fragment = new FragmentLifecycleRegistry();
        fragment.callbacks = callbacks;
        // Kept with its callbacks when the Activity is recreated for a configuration change.
        fragment.setRetainInstance(true);
        // Committed at once rather than queued, so the fragment is attached by the time register
        // returns. Allowing state loss lets this also run after the Activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
    }

    /**
     * Does nothing for null, or for a destroyed Activity, whose fragments go with it (leaveRoom
     * runs from the fragment's own onDestroy).
     */
    public static void unregister(Activity activity) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }
}
