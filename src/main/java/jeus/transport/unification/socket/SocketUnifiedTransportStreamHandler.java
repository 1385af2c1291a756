/*
 * Stream handler whose register, deregister and close are all no-ops, so callers can treat this
 * transport through the common handler interface with no selector work.
 */
package jeus.transport.unification.socket;

import java.io.IOException;

import jeus.io.Selector;
import jeus.transport.unification.UnifiedTransportStreamHandler;

public class SocketUnifiedTransportStreamHandler implements UnifiedTransportStreamHandler
{
    public void register(Selector selector) throws IOException
    {
    }

    public void deregister()
    {
    }

    public void close() throws IOException
    {
    }
}
