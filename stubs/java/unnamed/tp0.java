/* Stand-in for the Flutter permission result listener. */
package unnamed;

public interface tp0 {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
