/* Stand-in for Play's integrity token response: a the token. */
package unnamed;

public class sg1 extends n80 {
    public final String a;

    sg1(String token) {
        a = token;
    }
}
