package jeus.connector.jobs;

/** The application's connection handle: echoes through its managed connection. */
public class EchoConnection {
	EchoManagedConnection mc;

	EchoConnection(EchoManagedConnection mc) {
		this.mc = mc;
	}

	public String echo(String text) {
		return text + "@" + mc.number;
	}

	public void close() {
		mc.closed(this);
	}
}
