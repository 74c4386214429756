/* Stand-in for the Flutter event stream handler. */
package unnamed;

public interface nt {
    void onListen(Object arguments, lt events);

    void onCancel(Object arguments);
}
