/* Stand-in for the Flutter activity-aware plugin interface. */
package unnamed;

public interface v1 {
    void onAttachedToActivity(w1 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(w1 binding);

    void onDetachedFromActivity();
}
