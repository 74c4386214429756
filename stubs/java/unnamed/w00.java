/* Stand-in for the Flutter plugin binding: a the application context, c the engine's messenger. */
package unnamed;

import android.content.Context;

public class w00 {
    public final Context a;
    public final iz c;

    public w00(Context a, iz c) {
        this.a = a;
        this.c = c;
    }
}
