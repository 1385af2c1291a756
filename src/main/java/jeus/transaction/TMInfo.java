package jeus.transaction;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Identifies the transaction manager of a server: its name, which the Xids it makes carry, its
 * port and id. Members of a cluster publish it so that another member can recover the
 * transactions of a failed one.
 */
public class TMInfo implements Serializable {
	private static final long serialVersionUID = -4436262541617478466L;

	private final String serverName;
	private final int port;
	private final int id;

	public TMInfo(String serverName, int port, int id) {
		this.serverName = serverName;
		this.port = port;
		this.id = id;
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * The transaction manager part of the Xids this manager makes.
	 */
	public byte[] getTmId() {
		return serverName.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TMInfo)) {
			return false;
		}
		TMInfo other = (TMInfo) obj;
		return serverName.equals(other.serverName) && port == other.port && id == other.id;
	}

	@Override
	public int hashCode() {
		return serverName.hashCode() * 31 + id;
	}

	@Override
	public String toString() {
		return serverName + ":" + port + "#" + id;
	}
}
