/*
 * Future for a SocketStream, created pending, completed or failed.
 */
package jeus.net.asynchronous;

import jeus.net.SocketStream;
import jeus.util.concurrent.AbstractFutureImpl;

public class FutureSocketStream extends AbstractFutureImpl<SocketStream> {
    public FutureSocketStream() {
    }

    public FutureSocketStream(SocketStream socketStream) {
        super(socketStream);
    }

    public FutureSocketStream(Throwable e) {
        super(e);
    }

    /**
     * Cancelling always succeeds and closes no stream.
     */
    @Override
    protected boolean innerCancel() {
        return true;
    }
}
