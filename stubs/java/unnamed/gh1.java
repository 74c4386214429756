/* Stand-in for Play's integrity service (it cannot run here): a holds the one factory. */
package unnamed;

public class gh1 {
    public static z51 a;
}
