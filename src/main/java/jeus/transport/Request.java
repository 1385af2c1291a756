package jeus.transport;

/**
 * A message that expects a response.
 */
public interface Request {
	Object getMessage();
}
