package jeus.jndi.jns.local;

import java.util.concurrent.atomic.AtomicBoolean;

import jeus.util.logging.JeusLogger;

/**
 * Base of the naming clients: the client's DirService and its running flag. A client is running
 * from startup until close; the in-process client is never started.
 */
public abstract class AbstractJNDIClient implements JNDIClient {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi");

	protected DirService dirService;
	protected final AtomicBoolean running = new AtomicBoolean();

	public DirService getDirService() {
		return dirService;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void close() {
		running.set(false);
	}
}
