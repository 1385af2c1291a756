/*
 * Holds one pool's settings as plain bean properties. Field initializers seed the defaults, so a
 * configuration that sets nothing still gives a minimum of 2, a maximum of 30 and a step of 1.
 * Only the generation lives in an AtomicInteger; moving it on marks every connection stamped with
 * an earlier value as old. Instances are Serializable, so the whole object, generation included,
 * can be sent as one value.
 */
package jeus.connector.pool;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings of a connection pool common to JDBC and connector pools, with the schema's defaults for
 * what a configuration leaves unset, and the pool's generation: connections of an older generation
 * are destroyed instead of pooled when they come back.
 */
public class ConnectionPoolInfo implements Serializable {
	/**
	 * Kept fixed so serialized instances stay readable; changing it makes Java reject streams
	 * written under the old value with an InvalidClassException.
	 */
	private static final long serialVersionUID = -2977021893605314251L;

	private String connectionPoolId;
	private String jndiExportName;
	private ConnectionPoolType poolType;

	/**
	 * These defaults stand until the matching setter is called. The setters store what they are
	 * given without checks, so keeping the minimum at or below the maximum, or the step positive,
	 * is up to the caller.
	 */
	private int minPoolSize = 2;
	private int maxPoolSize = 30;
	private int poolSizeStep = 1;
	private long poolPeriod = 3600000L;
	private int maxUseCount;
	private long destroyTimeout = 10000L;

	private boolean localTxSupported;
	private boolean jtaSupported;

	private boolean shouldWaitForConnection;
	private long waitTimeoutInMillis = 10000L;

	/**
	 * Validation starts off. Its period, interval and retrial count keep their values (0, 0 and 1)
	 * whether or not it is switched on.
	 */
	private boolean needConnectionValidation;
	private long connectionValidationPeriod;
	private long nonValidationInterval;
	private int validationRetrialCount = 1;
	/** 0: destroy the failed connection only, 1: destroy all idle connections */
	private int destroyPolicyOnConnectionValidation;

	/** 0 no action, 1 warning, 2 auto close, 9 not specified */
	private int actionOnConnectionLeak = 9;

	private boolean connectionTraceEnabled;
	/**
	 * The only trace switch that starts true, while connectionTraceEnabled starts false.
	 */
	private boolean useGetConnectionTrace = true;
	private boolean useLocalTransactionTrace;

	private boolean useMatchConnection;
	private boolean allowDisposableConnectionWhenMatchFailed;

	/**
	 * Final and atomic, so threads share one counter that is never replaced and needs no lock. It
	 * starts at 0.
	 */
	private final AtomicInteger generation = new AtomicInteger();

	public String getConnectionPoolId() {
		return connectionPoolId;
	}

	public void setConnectionPoolId(String connectionPoolId) {
		this.connectionPoolId = connectionPoolId;
	}

	public String getJndiExportName() {
		return jndiExportName;
	}

	public void setJndiExportName(String jndiExportName) {
		this.jndiExportName = jndiExportName;
	}

	public ConnectionPoolType getPoolType() {
		return poolType;
	}

	public void setPoolType(ConnectionPoolType poolType) {
		this.poolType = poolType;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getPoolSizeStep() {
		return poolSizeStep;
	}

	public void setPoolSizeStep(int poolSizeStep) {
		this.poolSizeStep = poolSizeStep;
	}

	public long getPoolPeriod() {
		return poolPeriod;
	}

	public void setPoolPeriod(long poolPeriod) {
		this.poolPeriod = poolPeriod;
	}

	public int getMaxUseCount() {
		return maxUseCount;
	}

	public void setMaxUseCount(int maxUseCount) {
		this.maxUseCount = maxUseCount;
	}

	public long getDestroyTimeout() {
		return destroyTimeout;
	}

	public void setDestroyTimeout(long destroyTimeout) {
		this.destroyTimeout = destroyTimeout;
	}

	public boolean isLocalTxSupported() {
		return localTxSupported;
	}

	public void setLocalTxSupported(boolean localTxSupported) {
		this.localTxSupported = localTxSupported;
	}

	public boolean isJtaSupported() {
		return jtaSupported;
	}

	public void setJtaSupported(boolean jtaSupported) {
		this.jtaSupported = jtaSupported;
	}

	/**
	 * Named as a predicate rather than isShouldWaitForConnection, so bean tools that look for
	 * is/get prefixes will not pair it with its setter.
	 */
	public boolean shouldWaitForConnection() {
		return shouldWaitForConnection;
	}

	public void setShouldWaitForConnection(boolean shouldWaitForConnection) {
		this.shouldWaitForConnection = shouldWaitForConnection;
	}

	public long getWaitTimeoutInMillis() {
		return waitTimeoutInMillis;
	}

	public void setWaitTimeoutInMillis(long waitTimeoutInMillis) {
		this.waitTimeoutInMillis = waitTimeoutInMillis;
	}

	public boolean needConnectionValidation() {
		return needConnectionValidation;
	}

	public void setNeedConnectionValidation(boolean needConnectionValidation) {
		this.needConnectionValidation = needConnectionValidation;
	}

	public long getConnectionValidationPeriod() {
		return connectionValidationPeriod;
	}

	public void setConnectionValidationPeriod(long connectionValidationPeriod) {
		this.connectionValidationPeriod = connectionValidationPeriod;
	}

	public long getNonValidationInterval() {
		return nonValidationInterval;
	}

	public void setNonValidationInterval(long nonValidationInterval) {
		this.nonValidationInterval = nonValidationInterval;
	}

	public int getValidationRetrialCount() {
		return validationRetrialCount;
	}

	public void setValidationRetrialCount(int validationRetrialCount) {
		this.validationRetrialCount = validationRetrialCount;
	}

	public int getDestroyPolicyOnConnectionValidation() {
		return destroyPolicyOnConnectionValidation;
	}

	public void setDestroyPolicyOnConnectionValidation(int destroyPolicyOnConnectionValidation) {
		this.destroyPolicyOnConnectionValidation = destroyPolicyOnConnectionValidation;
	}

	public int getActionOnConnectionLeak() {
		return actionOnConnectionLeak;
	}

	public void setActionOnConnectionLeak(int actionOnConnectionLeak) {
		this.actionOnConnectionLeak = actionOnConnectionLeak;
	}

	public boolean isConnectionTraceEnabled() {
		return connectionTraceEnabled;
	}

	public void setConnectionTraceEnabled(boolean connectionTraceEnabled) {
		this.connectionTraceEnabled = connectionTraceEnabled;
	}

	public boolean isUseGetConnectionTrace() {
		return useGetConnectionTrace;
	}

	public void setUseGetConnectionTrace(boolean useGetConnectionTrace) {
		this.useGetConnectionTrace = useGetConnectionTrace;
	}

	public boolean isUseLocalTransactionTrace() {
		return useLocalTransactionTrace;
	}

	public void setUseLocalTransactionTrace(boolean useLocalTransactionTrace) {
		this.useLocalTransactionTrace = useLocalTransactionTrace;
	}

	/**
	 * This is the getter for useMatchConnection, under a name unlike its setter
	 * setUseMatchConnection; search for both when renaming.
	 */
	public boolean isConnectionMatchNeeded() {
		return useMatchConnection;
	}

	public void setUseMatchConnection(boolean useMatchConnection) {
		this.useMatchConnection = useMatchConnection;
	}

	public boolean isAllowDisposableConnectionWhenMatchFailed() {
		return allowDisposableConnectionWhenMatchFailed;
	}

	public void setAllowDisposableConnectionWhenMatchFailed(boolean allow) {
		this.allowDisposableConnectionWhenMatchFailed = allow;
	}

	/**
	 * A plain read. A value taken here and passed later to compareAndIncrementGeneration decides
	 * whether that call wins.
	 */
	public int getGeneration() {
		return generation.get();
	}

	/**
	 * Moves on unconditionally and returns the new value, e.g. 4 from 3, even if another thread
	 * moved it a moment before.
	 */
	public int incrementGeneration() {
		return generation.incrementAndGet();
	}

	/**
	 * @return false when the generation has moved on from the given one already
	 */
	public boolean compareAndIncrementGeneration(int currentGeneration) {
		// Only one of several callers that read the same value can win. With generation 3, the
		// first call with 3 sets 4 and returns true; a second call with 3 then finds 4 and returns
		// false, so one observed generation is retired only once.
		return generation.compareAndSet(currentGeneration, currentGeneration + 1);
	}
}
