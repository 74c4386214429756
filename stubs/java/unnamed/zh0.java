/* Stand-in for a Flutter method call: a the method, b the arguments, a(key) one argument of a map. */
package unnamed;

import java.util.Map;

public class zh0 {
    public final String a;
    public final Object b;

    public zh0(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    public Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }
}
