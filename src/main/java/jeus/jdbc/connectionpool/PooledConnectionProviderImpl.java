/*
 * Manages one connection pool's connections through a JDBCConnectionQueue, reading settings from
 * ConnectionPoolInfo and recording wait statistics in a DynamicPoolStatsAndInfo. Callers construct
 * it, call initProvider to fill the queue, then borrow with getPooledConnection or
 * getXAControlConnection. They hand connections back through returnConnection, which requeues
 * them, replaces them once they reach the configured use count, or closes them after destroy. Most
 * queue failures are rewrapped as JeusSQLException, while WaitTimeoutException passes through
 * unchanged. The only mutable state the provider keeps is the destroyed flag and the onResizing
 * guard.
 */
package jeus.jdbc.connectionpool;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import jeus.jdbc.common.JeusPooledConnection;
import jeus.jdbc.info.CPInfo;
import jeus.jdbc.info.ConnectionPoolInfo;
import jeus.jdbc.info.DynamicPoolStatsAndInfo;
import jeus.jdbc.queue.JDBCConnectionQueue;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

final class PooledConnectionProviderImpl
{
	////////////////////////////////////////////////////////////////////////////
	//	Members.
	////////////////////////////////////////////////////////////////////////////
	/**
	 * JDBC Connection Queue for DyamicPool
	 */
	private final JDBCConnectionQueue connectionQueue;

	private final ConnectionPoolImpl connectionPool;
	/**
	 * Source of the wait, max-use-count and size settings; they are read on each call rather than
	 * copied into fields.
	 */
	private final ConnectionPoolInfo info;
	private final DynamicPoolStatsAndInfo stats;

	/**
	 * Set by destroy; once true, returned connections are closed instead of requeued. Volatile so
	 * threads returning connections see the change without locking.
	 */
	private volatile boolean destroyed;

	/**
	 * Lets only one resize or shrink run at a time; a caller that loses the compareAndSet returns
	 * at once instead of waiting.
	 */
	private final AtomicBoolean onResizing = new AtomicBoolean(false);
	
	private static final JeusLogger logger = (JeusLogger)JeusLogger.getLogger("jeus.jdbc");

	////////////////////////////////////////////////////////////////////////////
	//	Methods for initialization and construction.
	////////////////////////////////////////////////////////////////////////////
	public PooledConnectionProviderImpl(ConnectionPoolImpl cp, DynamicPoolStatsAndInfo statHolder)
	{
		// record the source
		this.connectionPool = cp; 
		this.info = cp.getConnectionPoolInfo();
		this.stats = statHolder;

		// create ConnectionQueue
		connectionQueue = new JDBCConnectionQueue(cp, stats);
	}

	/**
	 * start connection-pool ( create connection queue )
	 * 
	 * @exception SQLException
	 */
	public void initProvider() throws SQLException
	{
		connectionQueue.initConnectionQueue();
	}

	////////////////////////////////////////////////////////////////////////////
	//	Methods for applications.
	////////////////////////////////////////////////////////////////////////////


	/**
	 * return JeusPooledConnection for XA Control
	 */
	public JeusPooledConnection getXAControlConnection(boolean useDisposableOnly) throws SQLException
	{
		// A disposable-only request takes a single connection with null credentials; otherwise the
		// pool is asked without waiting and with a zero timeout.
		if (useDisposableOnly)
		{
			return connectionQueue.getSingleConnection(null, null, true);
		}

		return connectionQueue.getConnection(false, 0, false);
	}

	/**
	 * return JeusPooledConnection for application.
	 */
	public JeusPooledConnection getPooledConnection(String username, String password, boolean returnNullOnEmpty) throws SQLException
	{
		// A named user bypasses the shared pool, so no wait count or wait time is recorded for it.
		if (username != null)
		{
			return getNamedConnection(username, password);
		}

		// Taken before the waiting count is raised, so the recorded wait spans the whole borrow: a
		// start at 1000 ms and a return at 1250 ms adds 250.
		long startTime = System.currentTimeMillis();
		boolean waiting = info.isWaiting();
		long waitTimeout = info.getWaitTime();

		try
		{
			if(waiting)
			{
				stats.incWaitThreadCount();
			}

			JeusPooledConnection pcon = connectionQueue.getConnection(waiting, waitTimeout, returnNullOnEmpty);
			if (logger.isLoggable(Level.FINEST) && pcon != null)
			{
				logger.log(Level.FINEST, "get the physical connection  " + pcon
						+ "- [" + pcon.getConnectionId() + "] from connection pool");
			}

			return pcon;
		}
		catch(Exception e)
		{
			// A timeout is rethrown as it is so callers can tell it apart from other failures;
			// anything else is wrapped with the datasource id appended to the message.
			if (e instanceof WaitTimeoutException)
			{
				throw (WaitTimeoutException)e;
			}
			else
			{
				throw new JeusSQLException(e.getMessage() + ", datasource = " + info.getDataSourceId(), e);
			}
		}
		finally
		{
			// Runs on every exit, including exceptions, so each increment of the waiting-thread
			// count is matched by a decrement.
			if(waiting)
			{
				stats.decWaitThreadCount();
				stats.addToWaitTimeStat(System.currentTimeMillis() - startTime);
			}
		}
	}

	private JeusPooledConnection getNamedConnection(String username, String password) throws SQLException
	{
		try
		{
			return connectionQueue.getSingleConnection(username, password, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new JeusSQLException(e.getMessage(), e);
		}
	}

	public JeusPooledConnection createNewConnectionForFailOver() throws SQLException
	{
		try
		{
			return connectionQueue.createNewConnectionForFailOver();
		}
		catch(SQLException sqle)
		{
			// Logs the failure with the datasource id, then rethrows the same exception to the
			// caller.
			logger.log(JeusMessage_JDBC._338_LEVEL, JeusMessage_JDBC._338, info.getDataSourceId(), sqle);
			throw sqle;
		}
	}

	/**
	 * do Something to inform pool of connection is abnormally closed.
	 *
	 * @param oldConnection connection which is abnormally closed.
	 * @exception SQLException if database access error occurs
	 */
	public void connectionAbnormallyClosed(JeusPooledConnection oldConnection) throws SQLException
	{
		try
		{
			// The queue swaps the broken connection for a new one; any failure is wrapped as a
			// JeusSQLException.
			connectionQueue.replaceUsedConnection(oldConnection);
		}
		catch(Exception e)
		{
			throw new JeusSQLException(e.getMessage(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//	Methods for pool maintenance
	////////////////////////////////////////////////////////////////////////////
	/**
	 * close the connection and destroy it
	 */
	public void closeConnection(JeusPooledConnection con)
	{
		connectionQueue.destroyConnection(con);
	}

	public void returnConnection(JeusPooledConnection pcon)
	{
		/* when the datasource is CLOSED, destroy the connection then return the instance */
		if (destroyed)
		{
			closeConnection(pcon);
			return;
		}

		/* increase used count of the connection */
		if(pcon.getUseForValidationOnly())
		{
			// A borrow used only for validation does not count toward the use limit; the flag is
			// cleared so the next real use is counted.
			pcon.setUseForValidationOnly(false);
		}
		else
		{
			pcon.incUseCount();
		}

		/* check the use count and then replace with new connection if necessary */
		if(info.getMaxUseCount() > 0 && pcon.getUseCount() >= info.getMaxUseCount())
		{
			// A max use count of zero or less disables replacement. With a limit of 100, the
			// return that brings the count to 100 replaces the connection instead of requeuing it.
			if (logger.isLoggable(JeusMessage_JDBC._356_LEVEL))
			{
				logger.log(JeusMessage_JDBC._356_LEVEL, JeusMessage_JDBC._356, pcon.getConnectionId());
			}
			replacePooledConnection(pcon);
		}
		else if (!connectionQueue.putConnection(pcon) && logger.isLoggable(JeusMessage_JDBC._357_LEVEL))
		{
			// A refused requeue is only logged; the connection is not closed here.
			logger.log(JeusMessage_JDBC._357_LEVEL, JeusMessage_JDBC._357, pcon.getConnectionId());
		}
	}

	/**
	 * Unlike connectionAbnormallyClosed, a replacement failure here is only logged and never
	 * reaches the caller of returnConnection.
	 */
	private void replacePooledConnection(JeusPooledConnection pooledConn)
	{
		try
		{
			connectionQueue.replaceUsedConnection(pooledConn);
		}
		catch(Exception e)
		{
			if (logger.isLoggable(JeusMessage_JDBC._358_LEVEL))
			{
				logger.log(JeusMessage_JDBC._358_LEVEL, JeusMessage_JDBC._358);
			}
		}
	}

	/**
	 * update the advanced configuration
	 */
	public void update(Map<String, Object> properties) throws ConnectionPoolException
	 {
		connectionQueue.update(properties);
	 }

	void resizePool(boolean forcedShrink) throws Exception
	{
		// A resize request that arrives while another is running is dropped rather than queued.
		if(!onResizing.compareAndSet(false, true))
		{
			return;
		}

		try
		{
			// A forced call shrinks the pool to its minimum size; otherwise the queue decides the
			// new size itself.
			if (forcedShrink) // is forcedly calls
			{
				connectionQueue.shrinkPoolToMinimumSize();
			}
			else
			{
				connectionQueue.resizePool(false);
			}
		}
		finally
		{
			// Cleared in finally so an exception from the queue does not block every later resize.
			onResizing.set(false);
		}
	}

	/**
	 * refresh ConnectionQueue
	 * @exception SQLException if a datebase access error occurs
	 */
	public void refresh() throws SQLException
	{
		connectionQueue.refreshQueue();
	}

	////////////////////////////////////////////////////////////////////////////
	//	Methods for informations.
	////////////////////////////////////////////////////////////////////////////

	/**
	 *  Returns CPInfo (descriptor for pool)
	 */
	public CPInfo getCPInfo()
	{
		// This local variable hides the field, so this.info below means the pool settings. The
		// queue fills its own fields between the step and the period.
		CPInfo info = new CPInfo();
		info.setMin(this.info.getMinPoolSize());
		info.setMax(this.info.getMaxPoolSize());
		info.setStep(this.info.getIncreaseStep());
		connectionQueue.setCPInfo(info);
		info.setResizingPeriod(this.info.getPoolPeriod());
		info.setDataSourceId(this.info.getDataSourceId());
		info.setJndiExportName(this.info.getJndiExportName());
		info.setWaiting(this.info.isWaiting());

		if (this.info.isWaiting())
		{
			// The waiting time is set only when waiting is enabled.
			info.setWaitingTime(this.info.getWaitTime());
		}

		return info;
	}

	/**
	 *  return the size of dynamic-connection-pool
	 */
	public int size()
	{
		return connectionQueue.size();
	}

	/**
	 *  when disconnected, call it in order to call disconnect instances
	 */
	public void destroy()
	{
		try
		{
			// Any Throwable is swallowed so that destroyed is always set afterwards.
			connectionQueue.destroy();
		}
		catch (Throwable ignored)
		{
			/////////////////////////////////////////////////////////////////////
			//	Ignored.
			/////////////////////////////////////////////////////////////////////
		}
		destroyed = true;
	}


	////////////////////////////////////////////////////////////////////////////
	//	Methods for statistics.
	////////////////////////////////////////////////////////////////////////////

	public JeusPooledConnection getPooledConnectionDirectly()
	{
		return connectionQueue.getPooledConnectionDirectly();
	}

	public void purgeAllConnections(int currentGeneration)
	{
		// The generation number is passed straight to the queue, which decides which connections
		// to purge.
		connectionQueue.purgeAllConnections(currentGeneration);
	}
}
