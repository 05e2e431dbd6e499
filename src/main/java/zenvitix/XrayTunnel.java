/*
 * Java handle for a Go-side Xray tunnel: a constructor creates or adopts a Go object by reference
 * number and registers it with Seq, and start, stop, running and socksPort run natively against
 * it.
 */
package zenvitix;

import go.Seq;

import java.util.Arrays;

// XrayTunnel is a tunnel backed by Xray.
public final class XrayTunnel implements Seq.Proxy, Tunnel {
	static { Zenvitix.touch(); }

	private final int refnum;

	/**
	 * Raises the Go-side reference count before the number is handed out.
	 */
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public XrayTunnel(long vpnHandle) { this.refnum = __NewXrayTunnel(vpnHandle); Seq.trackGoRef(refnum, this); }

	XrayTunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	private static native int __NewXrayTunnel(long vpnHandle);

	@Override
	public native void start(String config) throws Exception;

	@Override
	public native void stop() throws Exception;

	// running reports whether the tunnel is running.
	public native boolean running();

	// socksPort returns the tunnel's local SOCKS port.
	@Override
	public native long socksPort();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof XrayTunnel))
				return false;
		XrayTunnel that = (XrayTunnel)o;
		// Any two XrayTunnel instances compare equal, because no fields are compared.
		return true;
	}

	@Override
	public int hashCode() {
		// An empty array always hashes to 1, which fits equals treating every instance alike.
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("XrayTunnel").append("{");
		return b.append("}").toString();
	}


}
