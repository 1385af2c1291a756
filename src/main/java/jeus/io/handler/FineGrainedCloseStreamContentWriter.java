package jeus.io.handler;

/**
 * Content writer told before and after it is closed.
 */
public interface FineGrainedCloseStreamContentWriter extends StreamContentWriter {
	void preClose();

	void postClose();
}
