package jeus.net;

/**
 * SocketID of an endpoint that only connects and does not listen.
 */
public class NoListenID extends SocketID {
	private static final long serialVersionUID = 4021977412260917544L;

	public NoListenID(int connectionType) {
		super(null, 0, null, connectionType);
		setNotConnectable();
	}

	@Override
	public String toString() {
		return "NoListenID(" + getConnectionType() + ")";
	}
}
