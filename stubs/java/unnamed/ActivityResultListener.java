/* Stand-in for the Flutter activity result listener. */
package unnamed;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
