/*
 * Supplies the buffering in UnifiedTransportRewindInputStream with bytes from the channel input
 * stream: fill0 reads at most the free space it is given, available0 adds that stream's count
 * while recording, and close0 closes it only while recording has not ended.
 */
package jeus.transport.unification.channel;

import java.io.IOException;

import jeus.transport.unification.UnifiedTransportRewindInputStream;

/**
 * Rewind stream filled from the non-blocking channel input stream.
 */
class SocketChannelUnifiedTransportRewindInputStream extends UnifiedTransportRewindInputStream {
	private final SocketChannelUnifiedTransportInputStream in;

	SocketChannelUnifiedTransportRewindInputStream(SocketChannelUnifiedTransportInputStream in) {
		super(DEFAULT_BUFFER_SIZE);
		this.in = in;
	}

	@Override
	protected int fill0(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	protected int available0() throws IOException {
		return in.available();
	}

	@Override
	protected void close0() throws IOException {
		in.close();
	}
}
