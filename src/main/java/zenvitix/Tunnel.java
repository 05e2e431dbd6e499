package zenvitix;

// Tunnel is started from a config and stopped again; socksPort returns
// its local SOCKS port.
public interface Tunnel {
	/**
	 * Implemented by OlcTunnel, XrayTunnel and the Go-backed proxyTunnel.
	 */
	void start(String config) throws Exception;
	void stop() throws Exception;
	long socksPort();
}
