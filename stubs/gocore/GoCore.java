// Stand-in for the Go core of zenvitix (libgojni, built by gomobile), which can't be had here.
// Robolectric shadows of the native methods of zenvitix.Zenvitix, XrayTunnel and OlcTunnel,
// activated in src/test/resources/robolectric.properties. The core keeps each tunnel's fields and
// running state by refnum and reads the local SOCKS port from the config it is given; it carries
// no traffic.
package gocore;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import zenvitix.OlcTunnel;
import zenvitix.XrayTunnel;
import zenvitix.Zenvitix;

public final class GoCore {
	/** A Go tunnel object. */
	static final class Tunnel {
		final long vpnHandle;
		String provider, room, key, transport;
		boolean running;
		long socksPort;

		Tunnel(long vpnHandle) { this.vpnHandle = vpnHandle; }

		/**
		 * Only tunnels in this table are checked for a clashing port, and no socket is opened, so
		 * a port held by another process still passes here, unlike the real core, whose SOCKS
		 * listener fails to bind a port that is already in use.
		 */
		void start(long port) throws Exception {
			synchronized (GoCore.class) {
				if (running) throw new Exception("tunnel is already running");
				for (Tunnel other : objects.values()) {
					if (other.running && other.socksPort == port) {
						throw new Exception("listen tcp 127.0.0.1:" + port + ": bind: address already in use");
					}
				}
				socksPort = port;
				running = true;
			}
		}

		void stop() throws Exception {
			synchronized (GoCore.class) {
				if (!running) throw Zenvitix.getErrNotRunning();
				running = false;
				socksPort = 0;
			}
		}
	}

	private static final Map<Integer, Tunnel> objects = new HashMap<>();
	private static int lastRefnum;
	private static Exception errNotRunning;

	private GoCore() {}

	private static synchronized int create(Tunnel tunnel) {
		objects.put(++lastRefnum, tunnel);
		return lastRefnum;
	}

	private static synchronized Tunnel of(Object wrapper) {
		int refnum = ReflectionHelpers.getField(wrapper, "refnum");
		return objects.get(refnum);
	}

	@Implements(Zenvitix.class)
	public static class ShadowZenvitix {

		@Implementation
		protected static void _init() { errNotRunning = new Exception("tunnel is not running"); }

		@Implementation
		protected static void setErrNotRunning(Exception err) { errNotRunning = err; }

		@Implementation
		protected static Exception getErrNotRunning() { return errNotRunning; }
	}

	@Implements(XrayTunnel.class)
	public static class ShadowXrayTunnel {
		@RealObject private XrayTunnel real;

		@Implementation
		protected static int __NewXrayTunnel(long vpnHandle) { return create(new Tunnel(vpnHandle)); }

		/** Xray's JSON config: the port of its socks inbound is the tunnel's SOCKS port. */
		@Implementation
		protected void start(String config) throws Exception {
			long port = 0;
			try {
				JSONArray inbounds = new JSONObject(config).getJSONArray("inbounds");
				for (int i = 0; i < inbounds.length() && port == 0; i++) {
					JSONObject inbound = inbounds.getJSONObject(i);
					if ("socks".equals(inbound.optString("protocol"))) port = inbound.getLong("port");
				}
			} catch (JSONException e) {
				throw new Exception("xray: bad config: " + e.getMessage());
			}
			if (port <= 0) throw new Exception("xray: config has no socks inbound");
			of(real).start(port);
		}

		@Implementation
		protected void stop() throws Exception { of(real).stop(); }

		@Implementation
		protected boolean running() { return of(real).running; }

		@Implementation
		protected long socksPort() { return of(real).socksPort; }
	}

	@Implements(OlcTunnel.class)
	public static class ShadowOlcTunnel {
		@RealObject private OlcTunnel real;

		@Implementation
		protected static int __NewOlcTunnel(long vpnHandle, String provider, String room, String key, String transport) {
			Tunnel tunnel = new Tunnel(vpnHandle);
			tunnel.provider = provider;
			tunnel.room = room;
			tunnel.key = key;
			tunnel.transport = transport;
			return create(tunnel);
		}

		@Implementation protected void setProvider(String v) { of(real).provider = v; }
		@Implementation protected String getProvider() { return of(real).provider; }
		@Implementation protected void setRoom(String v) { of(real).room = v; }
		@Implementation protected String getRoom() { return of(real).room; }
		@Implementation protected void setKey(String v) { of(real).key = v; }
		@Implementation protected String getKey() { return of(real).key; }
		@Implementation protected void setTransport(String v) { of(real).transport = v; }
		@Implementation protected String getTransport() { return of(real).transport; }

		/** The config is the local SOCKS address to listen on, host:port. */
		@Implementation
		protected void start(String config) throws Exception {
			long port;
			try {
				port = Long.parseLong(config.substring(config.lastIndexOf(':') + 1));
			} catch (NumberFormatException e) {
				throw new Exception("olc: bad listen address " + config);
			}
			if (port <= 0 || port > 65535) throw new Exception("olc: bad listen address " + config);
			of(real).start(port);
		}

		@Implementation
		protected void stop() throws Exception { of(real).stop(); }

		@Implementation
		protected boolean running() { return of(real).running; }

		@Implementation
		protected long socksPort() { return of(real).socksPort; }
	}
}
