package jeus.net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Pieces of the connect protocol: the OP_CON_REQ packet that asks a unified listener for a
 * virtual listener, and local bind addresses.
 */
public class IOHelper implements SockPassConstants {
	/**
	 * MAGIC, OP_CON_REQ, the id's length as an int, then the id in the platform charset, which is
	 * how the listener decodes it.
	 */
	public static byte[] makeJeusProtocolConnectPacket(String virtualID) {
		byte[] id = virtualID.getBytes();
		ByteBuffer packet = ByteBuffer.allocate(MAGIC.length + 1 + 4 + id.length);
		packet.put(MAGIC).put(OP_CON_REQ).putInt(id.length).put(id);
		return packet.array();
	}

	/**
	 * Null (bind anywhere) when neither host nor port is given.
	 */
	public static InetSocketAddress makeLocalInetSocketAddress(String host, int port) {
		if (host == null) {
			return port > 0 ? new InetSocketAddress(port) : null;
		}
		return new InetSocketAddress(host, port);
	}
}
