// Stand-in for the TUN device behind android.net.VpnService.Builder, which Robolectric lacks (its
// String overloads fail and establish() gives null). This Robolectric shadow, activated in
// src/test/resources/robolectric.properties, records the addresses, routes, DNS servers and
// disallowed apps, and establish() hands out (and keeps) a real descriptor of a temporary file.
package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	/** The builder that established the latest TUN. */
	public static ShadowVpnBuilder lastEstablished;

	public final List<String> addresses = new ArrayList<>();
	public final List<String> routes = new ArrayList<>();
	public final List<String> dnsServers = new ArrayList<>();
	public final List<String> disallowedApps = new ArrayList<>();
	public ParcelFileDescriptor established;

	@RealObject private VpnService.Builder real;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(address + "/" + prefixLength);
		return real;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return real;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return real;
	}

	/** As on a device: an app that is not installed is refused. */
	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName)
			throws PackageManager.NameNotFoundException {
		RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
		disallowedApps.add(packageName);
		return real;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		File device = File.createTempFile("tun", null);
		device.deleteOnExit();
		lastEstablished = this;
		established = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
		return established;
	}
}
