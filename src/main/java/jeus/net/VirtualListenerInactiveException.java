package jeus.net;

import java.io.IOException;

/**
 * The requested virtual listener exists but does not take connections now.
 */
public class VirtualListenerInactiveException extends IOException {
	public VirtualListenerInactiveException(String destination) {
		super(destination);
	}
}
