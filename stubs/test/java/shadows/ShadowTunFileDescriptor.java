// Part of the tun device stand-in: Robolectric's ParcelFileDescriptor has no detachFd, which
// needs libcore's FileDescriptor. Here detachFd hands over the raw fd of the file that the
// device stand-in opened, and the wrapper no longer owns it.
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFileDescriptor extends ShadowParcelFileDescriptor {
    private boolean detached;

    @Implementation
    protected int detachFd() {
        if (detached) {
            throw new IllegalStateException("Already detached");
        }
        detached = true;
        return getFd();
    }

    @Implementation
    @Override
    protected void close() throws java.io.IOException {
        if (!detached) {
            super.close();
        }
    }
}
