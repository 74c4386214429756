/* Stand-in for the Flutter method channel: sets (or, with null, removes) its handler. */
package unnamed;

public class MethodChannel {
    private final iz messenger;
    private final String name;

    public MethodChannel(iz messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.methodHandlers.remove(name);
        else messenger.methodHandlers.put(name, handler);
    }
}
