/* Stand-in for Play's integrity manager factory, made from a Context: t gives the manager. */
package unnamed;

import android.content.Context;

public class z51 {
    public final tg1 t;

    public z51(Context context) {
        t = new tg1(context);
    }
}
