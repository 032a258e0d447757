// Stand-in for the parts of Android's ParcelFileDescriptor that Robolectric lacks: detachFd and
// adoptFd. detachFd returns the real descriptor and keeps the ParcelFileDescriptor, so that nothing
// closes it meanwhile; adoptFd hands it back, and its close() then really closes the descriptor.
// Listed with shadows= in src/test/resources/robolectric.properties.
package host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.put(fd, self);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        // An fd that was not detached here gives null in this stub, unlike Android, where adoptFd
        // wraps any fd in a new ParcelFileDescriptor.
        return detached.remove(fd);
    }
}
