/* Stand-in for the Flutter engine's plugin registry: attaches plugins to the engine and the activity. */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class tq {
    private final w00 binding;
    private final List<x00> plugins = new ArrayList<>();
    private w1 activity;

    tq(Context context, iz engine) {
        binding = new w00(context, engine);
    }

    public void a(x00 plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof v1) ((v1) plugin).onAttachedToActivity(activity);
    }

    void attachToActivity(w1 activityBinding) {
        activity = activityBinding;
        for (x00 plugin : plugins) {
            if (plugin instanceof v1) ((v1) plugin).onAttachedToActivity(activityBinding);
        }
    }

    void detach() {
        for (x00 plugin : plugins) {
            if (activity != null && plugin instanceof v1) ((v1) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
        }
        activity = null;
        plugins.clear();
    }
}
