package jeus.io.handler;

/**
 * The chunks of buffers one message is written in, between beginIteration and endIteration.
 * hasOneMore tells whether there is more than one chunk left.
 */
public interface ByteArrayIterator {
	void beginIteration();

	boolean hasOneMore();

	boolean hasNext();

	Object next();

	void endIteration();
}
