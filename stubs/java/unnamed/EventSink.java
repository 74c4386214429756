/* Stand-in for the Flutter event sink: success sends one event to the Dart UI's listener. */
package unnamed;

public interface EventSink {
    void success(Object event);
}
