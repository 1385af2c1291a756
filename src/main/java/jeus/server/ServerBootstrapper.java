package jeus.server;

/**
 * Main class of a managed server process: runs jeus.server.Server through the bootstrapper.
 */
public class ServerBootstrapper extends Bootstrapper {
	public static void main(String[] args) {
		boot("jeus.server.Server", args);
	}
}
