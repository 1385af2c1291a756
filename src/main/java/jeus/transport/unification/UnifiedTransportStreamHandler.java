package jeus.transport.unification;

import java.io.IOException;

import jeus.io.Selector;

/**
 * @see jeus.transport.unification.socket
 * StreamHandler class is interface class for facilitate proper event handling regardless of underlying IO type (blocking IO or non-blocking IO)  
 */
public interface UnifiedTransportStreamHandler {
    /**
     * Takes a jeus.io.Selector; only deregister declares no exception, unlike register and close.
     */
    public void register(Selector selector) throws IOException;
	public void deregister();

	public void close() throws IOException;
}
