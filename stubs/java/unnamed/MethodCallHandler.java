/* Stand-in for the Flutter method call handler. */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
}
