/*
 * Stand-in for the Flutter embedding's activity (the Flutter engine cannot run here). On create it
 * makes a new engine, lets the subclass configure it and attaches the activity to its plugins; it
 * hands activity results and permission answers to the listeners the plugins registered, and
 * detaches the plugins on destroy.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class FlutterActivity extends Activity {
    private iz engine;
    private ActivityPluginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new iz(this);
        configureFlutterEngine(engine);
        binding = new ActivityPluginBinding(this);
        engine.d.attachToActivity(binding);
    }

    public void configureFlutterEngine(iz flutterEngine) {
    }

    /** The engine, whose messenger the Dart UI's side talks through. */
    public iz getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(binding.activityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : new ArrayList<>(binding.requestPermissionsResultListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        }
    }

    @Override
    protected void onDestroy() {
        engine.d.detach();
        super.onDestroy();
    }
}
