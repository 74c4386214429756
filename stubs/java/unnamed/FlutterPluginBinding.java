/* Stand-in for the Flutter plugin binding: the application context and the engine's messenger. */
package unnamed;

import android.content.Context;

public class FlutterPluginBinding {
    public final Context applicationContext;
    public final iz binaryMessenger;

    public FlutterPluginBinding(Context applicationContext, iz binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }
}
