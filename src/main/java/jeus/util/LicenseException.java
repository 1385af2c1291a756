package jeus.util;

/**
 * Thrown by a service whose licence check fails. The server skips that service and boots on.
 */
public class LicenseException extends JeusException {
}
