/* Stand-in for a Flutter method call: the method, its arguments, and one argument of a map. */
package unnamed;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
