/*
 * Stand-in for the device's part of ParcelFileDescriptor.detachFd(), which Robolectric lacks: it
 * hands the fd over, and the descriptor object no longer closes it.
 */
package tun;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor descriptor = getFileDescriptor();
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(descriptor);
        ReflectionHelpers.setField(descriptor, "fd", -1);
        return fd;
    }
}
