/* Stand-in for the task listeners: 22 forwards a success, 23 a failure, to PlayIntegrityPlugin. */
package unnamed;

import com.example.smokevpn.PlayIntegrityPlugin;

public class cn0 {
    private final int kind;
    private final Object target;

    public cn0(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    void accept(Object value) {
        if (kind == 22) PlayIntegrityPlugin.forwardSuccess((l) target, value);
        else PlayIntegrityPlugin.handleFailure((Result) target, (Exception) value);
    }
}
