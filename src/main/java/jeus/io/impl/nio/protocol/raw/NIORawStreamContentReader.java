/*
 * Delivers incoming raw bytes one at a time, each wrapped in a one-byte buffer ready to read. A
 * read is only attempted while the handler's read interest is set. End of stream closes the
 * handler. Piggyback data, close and selection events are ignored.
 */
package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamContentReader;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.logging.JeusLogger;

/**
 * Implements the raw data protocol, reading data from the channel one byte at a time.
 */
public class NIORawStreamContentReader implements StreamContentReader {
    private final StreamHandlerImpl streamHandler;
    private final SocketChannel channel;

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    public NIORawStreamContentReader(StreamHandlerImpl streamHandler) {
        this.streamHandler = streamHandler;
        this.channel = streamHandler.getSocket().getChannel();
    }

    public Object readMessage() throws Exception {
        // The handler must be an NIOStreamHandler or this cast fails; with OP_READ cleared,
        // nothing is read and null is returned.
        if ((((NIOStreamHandler) streamHandler).getInterestEvents() & SelectionKey.OP_READ) == 0) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.allocate(1);

        int len = channel.read(buf);

        // A negative count means end of stream, so the handler is closed with a
        // ClosedChannelException; both this case and a zero-byte read return null.
        if (len < 0) {
            streamHandler.close(new ClosedChannelException());
            return null;
        } else if (len == 0) {
            return null;
        }

        // Flip turns position 1 into limit 1 and position 0, so the caller reads the single byte.
        buf.flip();

        return buf;
    }

    public Object getPiggybackData(byte[] data) throws IOException {
        return null;
    }

    public void close() {
    }

    public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {
    }
}
