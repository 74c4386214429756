/* Stand-in for Play's task executors: a runs on the main thread. */
package unnamed;

public class n61 {
    public static final h50 a = new h50();
}
