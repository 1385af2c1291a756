package jeus.net;

import java.io.Serializable;
import java.util.Objects;

/**
 * Address of an endpoint: host, base port, the virtual listener to ask for, and the connection
 * type. It travels in the CONNECT and ACCEPTED packets. An id that is not connectable names a peer
 * nobody can connect back to. Ids are equal when class, host, port, virtual id and type are.
 */
public abstract class SocketID implements Serializable {
	private static final long serialVersionUID = -3360165546271394633L;

	private final String host;
	private final int basePort;
	private final String virtualID;
	private final int connectionType;
	private boolean connectable = true;

	protected SocketID(String host, int basePort, String virtualID, int connectionType) {
		this.host = host;
		this.basePort = basePort;
		this.virtualID = virtualID;
		this.connectionType = connectionType;
	}

	public String getHost() {
		return host;
	}

	public int getBasePort() {
		return basePort;
	}

	public String getVirtualID() {
		return virtualID;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setNotConnectable() {
		connectable = false;
	}

	public boolean isConnectable() {
		return connectable;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || object.getClass() != getClass()) {
			return false;
		}
		SocketID other = (SocketID) object;
		return basePort == other.basePort && connectionType == other.connectionType && Objects.equals(host, other.host)
				&& Objects.equals(virtualID, other.virtualID);
	}

	@Override
	public int hashCode() {
		return (host == null ? 0 : host.hashCode()) * 31 + basePort * 17 + (virtualID == null ? 0 : virtualID.hashCode()) + connectionType;
	}

	@Override
	public String toString() {
		return "jeus://" + host + ":" + basePort + (virtualID == null ? "" : "/" + virtualID);
	}
}
