/* Stand-in for the Flutter permission result listener. */
package unnamed;

public interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
