package jeus.net.impl;

import jeus.net.SocketID;

/**
 * SocketID of a listening node: the host and base port of its unified listener, and the virtual
 * listener to ask for.
 */
public class NodeInfo extends SocketID {
	private static final long serialVersionUID = 2216309915113524364L;

	public NodeInfo(String host, int basePort) {
		this(host, basePort, null, 0);
	}

	public NodeInfo(String host, int basePort, String virtualID, int connectionType) {
		super(host, basePort, virtualID, connectionType);
	}
}
