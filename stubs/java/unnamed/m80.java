/* Stand-in for Play's integrity exception. */
package unnamed;

public class m80 extends i6 {
    m80(int code, String message) {
        super(code, message);
    }
}
