/*
 * Serializable snapshot of a started server: its name, bound IP, configured port, SSL flag, the
 * protocols of its listeners and the expose names of its virtual listeners. The lookup
 * constructors resolve a server by socket ID, address or listener name through the server
 * registry, then delegate to the constructor that reads the server.
 */
package jeus.transport.unification;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;

import jeus.net.SocketID;
import jeus.transport.unification.virtual.VirtualTransportListener;
import jeus.transport.unification.virtual.VirtualTransportServer;
import jeus.util.net.IPAddressFormat;

public class UnifiedTransportServerInfo implements Serializable {
	private String name;
	private String host;
	private int port;
	private boolean secured;
	private List<String> listeners;
	private List<String> virtualListeners;
	
	public UnifiedTransportServerInfo(SocketID socketID) {
		this(UnifiedTransportServer.getUnifiedTransportServer(socketID));
	}
	
	public UnifiedTransportServerInfo(InetSocketAddress socketAddress) {
		this(UnifiedTransportServer.getUnifiedTransportServer(socketAddress));
	}
	
	public UnifiedTransportServerInfo(String listenerName) {
		this(UnifiedTransportServer.getUnifiedTransportServer(listenerName));
	}
	
	/**
	 * The server must be non-null and started, because the host is read from its bound address.
	 */
	public UnifiedTransportServerInfo(UnifiedTransportServer runtimeServer) {
		name = runtimeServer.getName();
		// Stores the textual IP of the bound address, not a host name.
		host = runtimeServer.getAddress().getAddress().getHostAddress();
		port = runtimeServer.getConfig().getPort();
		secured = runtimeServer.getConfig().isEnableSSL();
		listeners = new LinkedList<String>();
		virtualListeners = new LinkedList<String>();
		
		// The VIRTUAL protocol itself is not listed; its virtual listeners' expose names go to
		// virtualListeners instead.
		for (UnifiedTransportAcceptListener listener : runtimeServer.getAllListeners()) {
			if (listener.getProtocol().equals("VIRTUAL")) {
				VirtualTransportServer vtServer = (VirtualTransportServer)listener;
				for (VirtualTransportListener vtListener : vtServer.getVirtualTransportListeners().values()) {
					virtualListeners.add(vtListener.getExposeName());
				}
			} else {
				listeners.add(listener.getProtocol());
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getSimpleInfo() {
		if (IPAddressFormat.isIPv6LiteralAddress(host)) {
			return "[" + host + "]" + ":" + port;
		} else {
			return host + ":" + port;
		}
	}
	
	public boolean isSecured() {
		return secured;
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> getListeners() {
		return listeners;
	}
	
	public List<String> getVirtualListeners() {
		return virtualListeners;
	}
}
