/* Stand-in for the Flutter event channel: a sets (or, with null, removes) its stream handler. */
package unnamed;

public class ot {
    private final iz messenger;
    private final String name;

    public ot(iz messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(nt handler) {
        if (handler == null) messenger.streamHandlers.remove(name);
        else messenger.streamHandlers.put(name, handler);
    }
}
