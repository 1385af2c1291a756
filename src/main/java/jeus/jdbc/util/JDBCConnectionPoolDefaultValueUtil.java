/*
 * Fills every unset setting of a pool configuration with the default its own element reports,
 * creating the pooling, wait-free and connection-trace elements when they are absent so that their
 * fields get defaults too. The pool method drives the whole fill and calls the pooling and
 * wait-free fillers once their elements exist; those two can also be called alone on an element.
 * Only fields not yet set are written, so configured values are kept and a second run changes
 * nothing.
 */
package jeus.jdbc.util;

import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;
import jeus.xml.binding.jeusDD.JdbcConnectionTraceType;
import jeus.xml.binding.jeusDD.JdbcConnectionValidationType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.OldPoolingType;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;

/**
 * Fills the unset settings of a connection pool configuration with the schema's defaults. A
 * connection-validation element is filled only when present, since its presence switches
 * validation on.
 */
public class JDBCConnectionPoolDefaultValueUtil {

	public static void fillDatabaseConnectionPoolTypeWithDefaultValues(DatabaseConnectionPoolType pool) {
		ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
		// A missing pooling element is created empty and then filled below, so afterwards the pool
		// always has min, max, step and period.
		if (!pool.isSetPooling()) {
			pool.setPooling(objectFactory.createOldPoolingType());
		}
		// Runs after the element is ensured, so a freshly created element and a partly configured
		// one are completed the same way.
		fillOldPoolingTypeWithDefaultValues(pool.getPooling());

		if (!pool.isSetWaitFreeConnection()) {
			pool.setWaitFreeConnection(objectFactory.createWaitFreeConnectionType());
		}
		fillWaitFreeConnectionTypeWithDefaultValues(pool.getWaitFreeConnection());

		if (!pool.isSetMaxUseCount()) {
			pool.setMaxUseCount(pool.getDefaultMaxUseCount());
		}
		// The DBA timeout is filled only when delegation DBA is set; without it the timeout stays
		// unset.
		if (pool.isSetDelegationDba() && !pool.isSetDbaTimeout()) {
			pool.setDbaTimeout(pool.getDefaultDbaTimeout());
		}
		if (pool.isSetConnectionValidation()) {
			JdbcConnectionValidationType validation = pool.getConnectionValidation();
			if (!validation.isSetCheckQueryTimeout()) {
				validation.setCheckQueryTimeout(validation.getDefaultCheckQueryTimeout());
			}
			if (!validation.isSetNonValidationInterval()) {
				validation.setNonValidationInterval(validation.getDefaultNonValidationInterval());
			}
			if (!validation.isSetCheckQueryPeriod()) {
				validation.setCheckQueryPeriod(validation.getDefaultCheckQueryPeriod());
			}
			if (!validation.isSetCheckQueryRetrialCount()) {
				validation.setCheckQueryRetrialCount(validation.getDefaultCheckQueryRetrialCount());
			}
			if (!validation.isSetDestroyPolicyOnCheckQuery()) {
				validation.setDestroyPolicyOnCheckQuery(validation.getDefaultDestroyPolicyOnCheckQuery());
			}
		}
		// Statement caching and fetch sizes are plain values on the pool and get its defaults
		// independently of each other.
		if (!pool.isSetStmtCachingSize()) {
			pool.setStmtCachingSize(pool.getDefaultStmtCachingSize());
		}
		if (!pool.isSetStmtFetchSize()) {
			pool.setStmtFetchSize(pool.getDefaultStmtFetchSize());
		}
		// Unlike connection validation, a missing trace element is always created, so the three
		// trace flags below always end with a value.
		if (!pool.isSetConnectionTrace()) {
			pool.setConnectionTrace(objectFactory.createJdbcConnectionTraceType());
		}
		JdbcConnectionTraceType trace = pool.getConnectionTrace();
		if (!trace.isSetEnabled()) {
			trace.setEnabled(trace.getDefaultEnabled());
		}
		if (!trace.isSetGetConnectionTrace()) {
			trace.setGetConnectionTrace(trace.getDefaultGetConnectionTrace());
		}
		if (!trace.isSetAutoCommitTrace()) {
			trace.setAutoCommitTrace(trace.getDefaultAutoCommitTrace());
		}
		if (!pool.isSetUseSqlTrace()) {
			pool.setUseSqlTrace(pool.getDefaultUseSqlTrace());
		}
		if (!pool.isSetKeepConnectionHandleOpen()) {
			pool.setKeepConnectionHandleOpen(pool.getDefaultKeepConnectionHandleOpen());
		}
	}

	/**
	 * Each of the four numbers is filled on its own, so a configured min is kept beside a default
	 * max without any comparison between them.
	 */
	public static void fillOldPoolingTypeWithDefaultValues(OldPoolingType pooling) {
		if (!pooling.isSetMin()) {
			pooling.setMin(pooling.getDefaultMin());
		}
		if (!pooling.isSetMax()) {
			pooling.setMax(pooling.getDefaultMax());
		}
		if (!pooling.isSetStep()) {
			pooling.setStep(pooling.getDefaultStep());
		}
		if (!pooling.isSetPeriod()) {
			pooling.setPeriod(pooling.getDefaultPeriod());
		}
	}

	/**
	 * Fills the wait switch and the wait time separately; a configured wait time is kept even when
	 * the switch gets its default.
	 */
	public static void fillWaitFreeConnectionTypeWithDefaultValues(WaitFreeConnectionType waitFreeConnection) {
		if (!waitFreeConnection.isSetEnableWait()) {
			waitFreeConnection.setEnableWait(waitFreeConnection.getDefaultEnableWait());
		}
		if (!waitFreeConnection.isSetWaitTime()) {
			waitFreeConnection.setWaitTime(waitFreeConnection.getDefaultWaitTime());
		}
	}
}
