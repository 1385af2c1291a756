package jeus.transaction;

import java.io.Serializable;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.util.JeusException;
import jeus.util.properties.JeusTMProperties;
import jeus.util.properties.JeusThreadPoolProperties;

/**
 * The transaction manager settings of a server (tm-config). A new one holds the jeus.tm.* system
 * property values, with a dedicated pool of jeus.tm.tmMin to jeus.tm.tmMax threads.
 */
public class TransactionManagerDescriptor implements Serializable {
	private static final long serialVersionUID = -7380532766134585162L;

	private long activeTimeout = JeusTMProperties.activeTO;
	private String txLogDir = JeusTMProperties.TX_LOG_DIR;
	private boolean automaticRecovery;
	private ThreadPoolingDescriptor threadPoolingDescriptor = new ThreadPoolingDescriptor.Builder(false)
			.minSize(JeusTMProperties.tmMin).maxSize(JeusTMProperties.tmMax)
			.keepAliveTime(JeusThreadPoolProperties.THREAD_KEEP_ALIVE_TIME)
			.queueSize(JeusThreadPoolProperties.THREAD_POOL_QUEUE_SIZE).build();

	/**
	 * @return the timeout in ms of a transaction begun without one
	 */
	public long getActiveTimeout() {
		return activeTimeout;
	}

	public void setActiveTimeout(long activeTimeout) {
		this.activeTimeout = activeTimeout;
	}

	public String getTxLogDir() {
		return txLogDir;
	}

	public void setTxLogDir(String txLogDir) {
		this.txLogDir = txLogDir;
	}

	public boolean isAutomaticRecovery() {
		return automaticRecovery;
	}

	public void setAutomaticRecovery(boolean automaticRecovery) {
		this.automaticRecovery = automaticRecovery;
	}

	public ThreadPoolingDescriptor getThreadPoolingDescriptor() {
		return threadPoolingDescriptor;
	}

	public void setThreadPoolingDescriptor(ThreadPoolingDescriptor threadPoolingDescriptor) {
		this.threadPoolingDescriptor = threadPoolingDescriptor;
	}

	public void validate() throws JeusException {
		if (activeTimeout <= 0) {
			throw new JeusException("active-timeout of tm-config must be positive: " + activeTimeout);
		}
		threadPoolingDescriptor.validate();
	}
}
