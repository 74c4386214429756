/*
 * Stand-in for the Flutter activity binding: the activity, the activity result listeners and the
 * permission result listeners.
 */
package unnamed;

import android.app.Activity;

import java.util.HashSet;

public class ActivityPluginBinding {
    public final Activity activity;
    public final HashSet<RequestPermissionsResultListener> requestPermissionsResultListeners =
            new HashSet<>();
    final HashSet<ActivityResultListener> activityResultListeners = new HashSet<>();

    ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }
}
