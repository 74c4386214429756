/* Stand-in for the Flutter event channel: sets (or, with null, removes) its stream handler. */
package unnamed;

public class EventChannel {
    private final iz messenger;
    private final String name;

    public EventChannel(iz messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) messenger.streamHandlers.remove(name);
        else messenger.streamHandlers.put(name, handler);
    }
}
