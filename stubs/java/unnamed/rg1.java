/* Stand-in for Play's integrity token request. */
package unnamed;

public class rg1 {
    final String nonce;

    public rg1(String nonce) {
        this.nonce = nonce;
    }
}
