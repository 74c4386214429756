/* Stand-in for the token callback: kind 3 delivers the token response to the caller's answer. */
package unnamed;

import com.example.smokevpn.PlayIntegrityPlugin;

import kotlin.jvm.functions.Function1;

public class l implements Function1<Object, Object> {
    private final Object target;

    public l(int kind, Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object value) {
        return PlayIntegrityPlugin.deliverToken((Result) target, (n80) value);
    }
}
