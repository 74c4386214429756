/* Stand-in for the Flutter event stream handler. */
package unnamed;

public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
}
