package zenvitix;

import go.Seq;

// Java support package for zenvitix.
public abstract class Zenvitix {
	static {
		// Seq is initialised before _init runs, so the shared native bridge exists before this
		// package registers itself.
		Seq.touch();
		_init();
	}

	private Zenvitix() {} // uninstantiable

	private static native void _init();
	/**
	 * The body is empty on purpose: calling it forces the static block above to run before a
	 * tunnel class's native methods are used.
	 */
	public static void touch() {}
	// setAssetPath passes the asset directory to the Go core.
	public static native void setAssetPath(String dir);
	// version reports the library version.
	public static native String version();
	// setErrNotRunning sets the package's not-running error.
	public static native void setErrNotRunning(Exception err);
	// getErrNotRunning returns the package's not-running error.
	public static native Exception getErrNotRunning();
	// newXrayTunnel creates an Xray tunnel for the given handle.
	public static native XrayTunnel newXrayTunnel(long vpnHandle);
	// newOlcTunnel creates an OLC tunnel for the given handle, provider,
	// room, key and transport.
	public static native OlcTunnel newOlcTunnel(long vpnHandle, String provider, String room, String key, String transport);
	/**
	 * Wraps a Tunnel that lives on the Go side, identified by refnum.
	 */
	private static final class proxyTunnel implements Seq.Proxy, Tunnel {
		private final int refnum;

		@Override public final int incRefnum() {
        	Seq.incGoRef(refnum, this);
        	return refnum;
        }

		/**
		 * Registering with Seq ties this wrapper to the Go object it refers to.
		 */
		proxyTunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override
		public native void start(String config) throws Exception;

		@Override
		public native void stop() throws Exception;

		@Override
		public native long socksPort();
	}

}
