/* Stand-in for the provider of Play's integrity manager: c() gives the manager. */
package unnamed;

import android.content.Context;

public class tg1 {
    private final Context context;

    tg1(Context context) {
        this.context = context;
    }

    public hg1 c() {
        return new hg1(context.getPackageName());
    }
}
