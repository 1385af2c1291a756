/*
 * Serializable control message holding an operation code, a connection type and optional
 * piggybacked data, with a SocketID set after construction. The two static packets are shared
 * instances for close requests, so setData or setSocketID on them changes them for every user.
 */
package jeus.net;

import java.io.Serializable;

public class NetworkControlPacket implements Serializable {
	public static final long serialVersionUID = 7321901157457600697L;
	
	/**
	 * Codes are matched by equality in toString, not as bit flags: OP_PING is 5 and OP_PING_ACK is
	 * 6.
	 */
	public static final int OP_CONNECT = 1;
	public static final int OP_ACCEPTED = 2;
	public static final int OP_CLOSE = 4;
	public static final int OP_CLOSE_CROSS_CONNECTION = 8;
	public static final int OP_PING = 5;
	public static final int OP_PING_ACK = 6;

	public static final NetworkControlPacket CLOSE_PACKET = new NetworkControlPacket(OP_CLOSE);
	public static final NetworkControlPacket CLOSE_CROSS_CONNECTION_PACKET = new NetworkControlPacket(OP_CLOSE_CROSS_CONNECTION);

	private int code;
	private Serializable data;
	
	private SocketID socketID;
	private int connectionType;

	/**
	 * Without a connection type the packet stores -1 and carries no data.
	 */
	public NetworkControlPacket(int opCode) {
		this(opCode, -1, null);
	}

	public NetworkControlPacket(int opCode, int connectionType) {
		this(opCode, connectionType, null);
	}

	public NetworkControlPacket(int opCode, int connectionType, Serializable piggybackedData) {
		this.code = opCode;
		this.connectionType = connectionType;
		this.data = piggybackedData;
	}

	public int getCode() {
		return code;
	}

	/**
	 * A non-Serializable argument fails here with ClassCastException; null is accepted.
	 */
	public void setData(Object data) {
		this.data = (Serializable) data;
	}

	public Object getData() {
		return data;
	}
	
	public void setSocketID(SocketID socketID) {
		this.socketID = socketID;
	}
	
	public SocketID getSocketID() {
		return socketID;
	}
	
	public int getConnectionType() {
		return connectionType;
	}
	
	@Override
	public String toString() {
		// Codes outside the six constants print as UNDEFINED rather than as a number.
		switch (code) {
		case OP_CONNECT:
			return "OP_CONNECT";
		case OP_ACCEPTED:
			return "OP_ACCEPTED";
		case OP_CLOSE:
			return "OP_CLOSE";
		case OP_PING:
			return "OP_PING";
		case OP_PING_ACK:
			return "OP_PING_ACK";
		case OP_CLOSE_CROSS_CONNECTION:
			return "OP_CLOSE_CROSS_CONNECTION";
		default:
			return "UNDEFINED";
		}
	}
}
