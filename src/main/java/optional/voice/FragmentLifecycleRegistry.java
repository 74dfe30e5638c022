/*
 * Relays each of its own lifecycle steps, after the framework's handling in super, to the matching
 * LifecycleCallbacks method with the host Activity. ActivityLifecycleHelper creates it, sets
 * callbacks and adds it to the Activity.
 */
package optional.voice;

import android.app.Activity;
import android.app.Fragment;

/**
 * Headless fragment that hands its own lifecycle, which follows the Activity's, to the callbacks.
 */
public class FragmentLifecycleRegistry extends Fragment {
    public interface LifecycleCallbacks {
        void onStart(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onDestroy(Activity activity);
    }

    /**
     * Set by ActivityLifecycleHelper before the fragment is added. If it is null at any lifecycle
     * step, that override throws NullPointerException.
     */
    LifecycleCallbacks callbacks;

    @Override
    public void onStart() {
        super.onStart();
        callbacks.onStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        callbacks.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks.onPause(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        callbacks.onStop(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callbacks.onDestroy(getActivity());
    }
}
