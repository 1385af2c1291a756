package jeus.net.connection;

import java.io.IOException;

/**
 * Two endpoints connected to each other at once; the surplus connection is closed with this.
 */
public class CrossConnectionException extends IOException {
	public CrossConnectionException(String message) {
		super(message);
	}
}
