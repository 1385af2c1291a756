package jeus.net;

import java.io.IOException;

/**
 * The unified listener has no virtual listener with the requested id.
 */
public class DestinationNotFoundException extends IOException {
	public DestinationNotFoundException(String destination) {
		super(destination);
	}
}
