// Stand-in for the tun device: a Robolectric shadow of VpnService.Builder. It records what the
// app asks for, refuses packages that the PackageManager does not know, as the real Builder does,
// and establishes a file in the service's cache dir in place of the tun interface.
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The last tunnel that was established. */
    public static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;

    @Resetter
    public static void reset() {
        last = null;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(realBuilder, "this$0");
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    /**
     * Unlike the real Builder, which throws UnsupportedOperationException once
     * addDisallowedApplication has been called (and the reverse), this stub fills the allowed and
     * disallowed lists together without complaint.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getPackageInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Always opens a plain file and never returns null, unlike the real establish, which returns
     * null when the app has not been prepared for VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = new File(service().getCacheDir(), "tun");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        last = this;
        return pfd;
    }

    @Override
    public String toString() {
        return "tun{address=" + addresses + ", routes=" + routes + ", mtu=" + mtu + ", dns=" + dnsServers
                + ", allowed=" + allowedApplications + ", disallowed=" + disallowedApplications + "}";
    }
}
