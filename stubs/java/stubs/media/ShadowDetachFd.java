package stubs.media;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stands in for ParcelFileDescriptor.detachFd, which Robolectric cannot run on the JVM: its
 * ParcelFileDescriptor keeps the open file on the side, and libcore's IoUtils.acquireRawFd needs
 * Android's FileDescriptor. Like the real one it takes the descriptor number away from the Java
 * side, so the JVM no longer closes it, and hands it to the caller, which must close it. Needs
 * --add-opens java.base/java.io=ALL-UNNAMED.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor pfd;

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor fd = pfd.getFileDescriptor();
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        int raw;
        synchronized (fd) {
            raw = number.getInt(fd);
            if (raw < 0)
                throw new IllegalStateException("Already closed");
            unregister.invoke(fd);
            number.setInt(fd, -1);
        }
        // closes what is left on the Java side, as the real detachFd marks itself closed
        try {
            pfd.close();
        } catch (java.io.IOException ignored) {
        }
        return raw;
    }
}
