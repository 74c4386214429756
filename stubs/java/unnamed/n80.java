/* Stand-in for Play's integrity token response; sg1 is its implementation. */
package unnamed;

public abstract class n80 {
}
