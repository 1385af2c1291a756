package jeus.io.impl.blocking.protocol.message;

import jeus.io.impl.nio.protocol.message.NIOContentWriter;

/**
 * Content writer of the blocking mode; its frames are those of the non-blocking writer.
 */
public class BlockingContentWriter extends NIOContentWriter {
	public BlockingContentWriter(ClassLoader classloader) {
		super(classloader);
	}
}
