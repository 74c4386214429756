/* Stand-in for the Flutter method channel: b sets (or, with null, removes) its handler. */
package unnamed;

public class fi0 {
    private final iz messenger;
    private final String name;

    public fi0(iz messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(di0 handler) {
        if (handler == null) messenger.methodHandlers.remove(name);
        else messenger.methodHandlers.put(name, handler);
    }
}
