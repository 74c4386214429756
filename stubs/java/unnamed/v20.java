/* Stand-in for a one-argument callback. */
package unnamed;

public interface v20 {
    Object g(Object value);
}
