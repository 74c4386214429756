/* Stand-in for the Flutter event sink's implementation: a sends one event to the Dart UI's listener. */
package unnamed;

import java.util.function.Consumer;

public class mt implements lt {
    private final Consumer<Object> listener;

    mt(Consumer<Object> listener) {
        this.listener = listener;
    }

    public void a(Object event) {
        listener.accept(event);
    }
}
