package jeus.io.impl.blockingChannel.protocol.message;

import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.blocking.protocol.message.BlockingContentBuffer;

/**
 * Content buffer for a socket channel in blocking mode; its socket's stream reads the channel.
 */
public class BlockingChannelContentBuffer extends BlockingContentBuffer {
	public BlockingChannelContentBuffer(StreamHandlerImpl streamHandler, ClassLoader classloader) {
		super(streamHandler, classloader);
	}
}
