package zenvitix;

import go.Seq;

import java.util.Arrays;

// OlcTunnel is a tunnel described by a provider, room, key and transport.
public final class OlcTunnel implements Seq.Proxy, Tunnel {
	static { Zenvitix.touch(); }

	private final int refnum;

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Creates the Go object first, then registers its refnum so the Go side keeps it while this
	 * wrapper exists.
	 */
	public OlcTunnel(long vpnHandle, String provider, String room, String key, String transport) { this.refnum = __NewOlcTunnel(vpnHandle, provider, room, key, transport); Seq.trackGoRef(refnum, this); }

	/**
	 * Wraps an existing Go object instead of creating a new one.
	 */
	OlcTunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	private static native int __NewOlcTunnel(long vpnHandle, String provider, String room, String key, String transport);

	// setProvider sets the provider with the given value.
	public final native void setProvider(String v);

	// getProvider returns the value of the provider field.
	public final native String getProvider();

	// setRoom sets the room with the given value.
	public final native void setRoom(String v);

	// getRoom returns the value of the room field.
	public final native String getRoom();

	// setKey sets the key with the given value.
	public final native void setKey(String v);

	// getKey returns the value of the key field.
	public final native String getKey();

	// setTransport sets the transport with the given value.
	public final native void setTransport(String v);

	// getTransport returns the value of the transport field.
	public final native String getTransport();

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
		if (o == null || !(o instanceof OlcTunnel))
				return false;
		OlcTunnel that = (OlcTunnel)o;
		// Equality uses only provider, room, key and transport, each read fresh from Go. Running
		// state and port are ignored. Two null fields count as equal.
		String thisProvider = this.getProvider();
		String thatProvider = that.getProvider();
		if (thisProvider == null) {
			if (thatProvider != null)
				return false;
		} else if (!thisProvider.equals(thatProvider))
			return false;
		String thisRoom = this.getRoom();
		String thatRoom = that.getRoom();
		if (thisRoom == null) {
			if (thatRoom != null)
				return false;
		} else if (!thisRoom.equals(thatRoom))
			return false;
		String thisKey = this.getKey();
		String thatKey = that.getKey();
		if (thisKey == null) {
			if (thatKey != null)
				return false;
		} else if (!thisKey.equals(thatKey))
			return false;
		String thisTransport = this.getTransport();
		String thatTransport = that.getTransport();
		if (thisTransport == null) {
			if (thatTransport != null)
				return false;
		} else if (!thisTransport.equals(thatTransport))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals. The value changes after any setter call, so a
		// tunnel changed while stored in a hash set or map can no longer be found there.
		return Arrays.hashCode(new Object[] {getProvider(), getRoom(), getKey(), getTransport()});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// For example, provider a, room b, key c and transport d give
		// "OlcTunnel{Provider:a,Room:b,Key:c,Transport:d,}". The key is included as is.
		b.append("OlcTunnel").append("{");
		b.append("Provider:").append(getProvider()).append(",");
		b.append("Room:").append(getRoom()).append(",");
		b.append("Key:").append(getKey()).append(",");
		b.append("Transport:").append(getTransport()).append(",");
		return b.append("}").toString();
	}


}
