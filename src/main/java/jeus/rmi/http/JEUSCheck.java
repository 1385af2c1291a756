package jeus.rmi.http;

/**
 * Tells RMI over HTTP whether it runs inside a server process; the server sets the flag when it
 * initializes.
 */
public class JEUSCheck {
	public static volatile boolean isJEUS;
}
