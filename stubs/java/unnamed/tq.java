/* Stand-in for the Flutter engine's plugin registry: attaches plugins to the engine and the activity. */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class tq {
    private final FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activity;

    tq(Context context, iz engine) {
        binding = new FlutterPluginBinding(context, engine);
    }

    /**
     * Adds the plugin again even when one of its class is already added, unlike Flutter's engine
     * registry, which logs a warning and skips it.
     */
    public void a(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activity);
    }

    void attachToActivity(ActivityPluginBinding activityBinding) {
        activity = activityBinding;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    void detach() {
        for (FlutterPlugin plugin : plugins) {
            if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
        }
        activity = null;
        plugins.clear();
    }
}
