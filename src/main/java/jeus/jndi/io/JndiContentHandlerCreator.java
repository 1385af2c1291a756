package jeus.jndi.io;

import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * Message codec of the naming streams. Bound objects are of application classes, so they are
 * read through the thread's context class loader (falling back to the server's own loader)
 * rather than through the loader of the codec.
 */
public class JndiContentHandlerCreator extends ContentHandlerCreator {
	public JndiContentHandlerCreator() {
		super(null);
	}
}
