// Stands in for ParcelFileDescriptor.detachFd, which throws NoSuchMethodError under Robolectric
// (FileDescriptor.getOwnerId$). Robolectric's own shadow still opens, sizes and closes; this one
// hands over the raw fd and keeps its descriptor reachable, so that it stays open for its new owner.
package io.github.talvetor.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {

    private static final List<FileDescriptor> detached = new CopyOnWriteArrayList<>();

    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        // As on a device, a wrapper (ContentResolver's) hands on the fd of the one it wraps, and
        // that one, emptied, no longer warns that it wasn't closed.
        ParcelFileDescriptor wrapped = ReflectionHelpers.getField(real, "mWrapped");
        if (wrapped != null) {
            return wrapped.detachFd();
        }
        // Unlike the platform's detachFd, this neither throws for a descriptor that was already
        // closed nor marks this one closed.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
        detached.add(getFileDescriptor());
        return getFd();
    }
}
