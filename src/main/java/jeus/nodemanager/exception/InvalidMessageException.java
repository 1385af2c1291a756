package jeus.nodemanager.exception;

import java.io.IOException;

/**
 * Thrown when a line read from a node manager connection is not framed by the magic code.
 */
public class InvalidMessageException extends IOException {
	public InvalidMessageException(String message) {
		super(message);
	}
}
