/* Stand-in for the Flutter method call handler. */
package unnamed;

public interface di0 {
    void onMethodCall(zh0 call, ei0 result);
}
