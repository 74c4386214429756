/* Stand-in for the Flutter plugin interface. */
package unnamed;

public interface x00 {
    void onAttachedToEngine(w00 binding);

    void onDetachedFromEngine(w00 binding);
}
