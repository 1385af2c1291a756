package jeus.server.filetransfer;

import java.io.IOException;

/**
 * Thrown when a file cannot be received because another thread or process holds the lock on it,
 * that is, is receiving it at the same time.
 */
public class AlreadyHoldingLockException extends IOException {
	public AlreadyHoldingLockException(String message) {
		super(message);
	}
}
