/* Stand-in for the Flutter event sink; mt is its implementation. */
package unnamed;

public interface lt {
}
