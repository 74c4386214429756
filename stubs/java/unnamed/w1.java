/* Stand-in for the Flutter activity binding; is0 is its implementation. */
package unnamed;

public interface w1 {
}
