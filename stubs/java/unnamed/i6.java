/* Stand-in for Play services' exception: t its status, whose t is the code. */
package unnamed;

public class i6 extends Exception {
    public final Status t;

    i6(int code, String message) {
        super(code + ": " + message);
        t = new Status(code);
    }

    public static final class Status {
        public final int t;

        Status(int code) {
            t = code;
        }
    }
}
