/*
 * Treats the write futures of one message's chunks as a single future: done, isDone, waitDone and
 * cancel each go through the list in order.
 */
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.util.List;

/**
 * The writes of the chunks of one message, as one FutureWrite: done when all are.
 */
class SequenceFutureWrite extends FutureWrite {
	private final List<FutureWrite> futures;

	SequenceFutureWrite(List<FutureWrite> futures, long timeout) {
		super(timeout);
		this.futures = futures;
	}

	@Override
	public FutureWrite done() {
		for (FutureWrite future : futures) {
			future.done();
		}
		return this;
	}

	@Override
	public boolean isDone() {
		for (FutureWrite future : futures) {
			if (!future.isDone()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void waitDone() throws IOException {
		for (FutureWrite future : futures) {
			// The first cancelled chunk throws its cause, so the chunks after it are not waited
			// on.
			future.waitDone();
		}
	}

	@Override
	public void cancel(IOException cause) {
		for (FutureWrite future : futures) {
			future.cancel(cause);
		}
		// Also sets the sequence's own flag, which isCancelled reads.
		super.cancel(cause);
	}
}
