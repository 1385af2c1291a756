package jeus.util;

/** 
 * Constants for graceful and forcible service shutdown timeouts.
 */
public interface ShutdownTimeoutConstant {
	
	/** Shutdown the service forcibly. */
	long SHUTDOWN_TIMEOUT_FORCIBLY = -1L;
	
	/** Allow the service to finish all of the accepted work and shutdown the service. */
	long SHUTDOWN_TIMEOUT_GRACEFUL = 0L;
	
	/** Default timeout value for service to shutdown. */
	long DEFAULT_SHUTDOWN_TIMEOUT = SHUTDOWN_TIMEOUT_FORCIBLY;
}
