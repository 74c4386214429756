/*
 * Stand-in for the Flutter activity binding's implementation: a the activity, a(rp0) adds an
 * activity result listener, b the permission result listeners.
 */
package unnamed;

import android.app.Activity;

import java.util.HashSet;

public class is0 implements w1 {
    public final Activity a;
    public final HashSet<tp0> b = new HashSet<>();
    final HashSet<rp0> results = new HashSet<>();

    is0(Activity activity) {
        a = activity;
    }

    public void a(rp0 listener) {
        results.add(listener);
    }
}
