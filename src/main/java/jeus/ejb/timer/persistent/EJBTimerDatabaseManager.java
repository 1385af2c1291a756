/*
 * Stores persistent timer handles in the JEUS_EJB_TIMER table. getConnection looks up the data
 * source by its JNDI name on first use, creates the table if it is missing and caches the source.
 * Inserts go through BatchPersistContext, which holds one connection with auto-commit off; callers
 * add handles, then commit or roll back, then close. Reads rebuild handles by module and bean and
 * deserialize their schedule and data, and deletes and next-expiration updates share the update
 * helper.
 */
package jeus.ejb.timer.persistent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.ejb.EJBException;
import javax.ejb.ScheduleExpression;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jeus.ejb.EJBLoggers;
import jeus.ejb.container.ContainerException;
import jeus.util.Serializer;
import jeus.util.logging.JeusLogger;

/**
 * Keeps persistent timer handles in the table JEUS_EJB_TIMER of a data source, found by its JNDI
 * name on first use; the table is made when missing. Every statement takes its values as
 * parameters.
 */
public class EJBTimerDatabaseManager {
	private static final JeusLogger logger = EJBLoggers.getLogger("jeus.ejb.timer");
	private static final String TABLE = "JEUS_EJB_TIMER";
	private static final String COLUMNS = "TIMER_ID, MODULE_ID, BEAN_NAME, METHOD_NAME, NEXT_EXPIRATION, INTERVAL_DURATION, SCHEDULE, DATA";
	/**
	 * The column order fixes the parameter indexes in bind and the read indexes: 1 id, 2 module, 3
	 * bean, 4 method, 5 next expiration, 6 interval, 7 schedule, 8 data.
	 */
	private static final String INSERT = "INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private final String dataSourceName;
	/**
	 * Set only after the table check succeeds, so a failed lookup or table creation is retried on
	 * the next call.
	 */
	private volatile DataSource dataSource;

	public EJBTimerDatabaseManager(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Synchronized, so two first callers cannot both run the table check and creation.
	 */
	private synchronized Connection getConnection() throws SQLException {
		if (dataSource == null) {
			DataSource ds;
			try {
				ds = (DataSource) new InitialContext().lookup(dataSourceName);
			} catch (NamingException e) {
				throw new SQLException("The timer data source " + dataSourceName + " is not found.", e);
			}
			Connection c = ds.getConnection();
			try {
				// Lists every table and compares names case-insensitively, because the case a
				// database stores an unquoted name in varies.
				ResultSet rs = c.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
				boolean exists = false;
				while (rs.next()) {
					exists |= TABLE.equalsIgnoreCase(rs.getString("TABLE_NAME"));
				}
				rs.close();
				if (!exists) {
					// The binary type is BYTEA when the product name contains postgres and BLOB
					// otherwise; both columns hold serialized bytes.
					String binary = c.getMetaData().getDatabaseProductName().toLowerCase().contains("postgres") ? "BYTEA" : "BLOB";
					Statement s = c.createStatement();
					s.executeUpdate("CREATE TABLE " + TABLE + " (TIMER_ID BIGINT PRIMARY KEY, MODULE_ID VARCHAR(512), "
							+ "BEAN_NAME VARCHAR(256), METHOD_NAME VARCHAR(1024), NEXT_EXPIRATION BIGINT, "
							+ "INTERVAL_DURATION BIGINT, SCHEDULE " + binary + ", DATA " + binary + ")");
					s.close();
				}
			} finally {
				// The connection used for the check is closed in every case, and callers get a
				// fresh connection from the data source.
				c.close();
			}
			dataSource = ds;
		}
		return dataSource.getConnection();
	}

	private static void bind(PreparedStatement ps, TimerHandleImpl h) throws Exception {
		ps.setLong(1, h.getTimerId());
		ps.setString(2, h.getModuleId());
		ps.setString(3, h.getBeanName());
		ps.setString(4, h.getFullMethodName());
		ps.setLong(5, h.getNextExpirationTime());
		ps.setLong(6, h.getIntervalDuration());
		// A null schedule becomes SQL NULL, which getOwnedTimerHandleListByBean reads back as null
		// for interval and single-action timers.
		ps.setBytes(7, h.getScheduleExpression() == null ? null : Serializer.serializeStatic(h.getScheduleExpression()));
		ps.setBytes(8, Serializer.serializeStatic(h.getSerializableData()));
	}

	/**
	 * Stores a handle in its own transaction.
	 */
	public void persistTimerHandle(TimerHandleImpl handle) throws EJBException {
		// A one-handle batch: commit marks the handle persisted, and close runs even when commit
		// throws.
		BatchPersistContext context = getBatchPersistContext();
		try {
			context.persistTimerHandle(handle);
			context.commit();
		} catch (ContainerException e) {
			// Only a ContainerException from commit is wrapped here; an EJBException from
			// persistTimerHandle passes through unchanged.
			throw new EJBException("Storing the timer " + handle.getTimerId() + " failed.", e);
		} finally {
			context.close();
		}
	}

	public List<TimerHandleImpl> getOwnedTimerHandleListByBean(String moduleId, String beanName) throws EJBException {
		List<TimerHandleImpl> list = new ArrayList<TimerHandleImpl>();
		try {
			Connection c = getConnection();
			try {
				PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE MODULE_ID = ? AND BEAN_NAME = ?");
				ps.setString(1, moduleId);
				ps.setString(2, beanName);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					byte[] schedule = rs.getBytes(7);
					// Columns are read as 6 then 5 because the constructor takes the interval
					// before the next expiration.
					TimerHandleImpl h = new TimerHandleImpl(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
							schedule == null ? null : (ScheduleExpression) Serializer.deserializeStatic(schedule), rs.getLong(6),
							rs.getLong(5), (BunchOfSerializableData) Serializer.deserializeStatic(rs.getBytes(8)));
					// Rows read back count as stored, so a later cancel deletes them.
					h.setPersisted(true);
					list.add(h);
				}
				ps.close();
			} finally {
				c.close();
			}
		} catch (Exception e) {
			// A lookup, SQL or deserialization failure becomes one EJBException, and the handles
			// already read are discarded.
			throw new EJBException("Reading the timers of " + moduleId + "/" + beanName + " failed.", e);
		}
		return list;
	}

	/**
	 * False when the row could not be deleted; the failure is logged.
	 */
	public boolean removeTimerHandleFromDatabase(TimerHandleImpl handle) {
		return update("DELETE FROM " + TABLE + " WHERE TIMER_ID = ?", null, handle);
	}

	public boolean updateNextExpiration(TimerHandleImpl handle) {
		return update("UPDATE " + TABLE + " SET NEXT_EXPIRATION = ? WHERE TIMER_ID = ?", handle.getNextExpirationTime(), handle);
	}

	/**
	 * With a value, it binds that value at index 1 and the id at 2; without one, it binds the id
	 * at 1. A delete clears the persisted flag, and true is returned whatever the number of
	 * affected rows, zero included.
	 */
	private boolean update(String sql, Long value, TimerHandleImpl handle) {
		try {
			Connection c = getConnection();
			try {
				PreparedStatement ps = c.prepareStatement(sql);
				int i = 1;
				if (value != null) {
					ps.setLong(i++, value);
				}
				ps.setLong(i, handle.getTimerId());
				ps.executeUpdate();
				ps.close();
				if (value == null) {
					handle.setPersisted(false);
				}
				return true;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "Updating the stored timer " + handle.getTimerId() + " failed.", e);
			return false;
		}
	}

	public BatchPersistContext getBatchPersistContext() {
		return new BatchPersistContext();
	}

	/**
	 * Stores handles in one transaction: they are marked persisted once the commit is done.
	 */
	public class BatchPersistContext {
		private final List<TimerHandleImpl> handles = new ArrayList<TimerHandleImpl>();
		private Connection connection;
		private PreparedStatement insert;

		/**
		 * Without a timer data source nothing is stored: the timer runs until the server stops.
		 */
		public void persistTimerHandle(TimerHandleImpl handle) throws EJBException {
			// With no data source the connection stays null, so commit, rollback and close all do
			// nothing.
			if (dataSourceName == null) {
				return;
			}
			try {
				if (connection == null) {
					// The first handle opens the connection, turns auto-commit off and prepares
					// the insert, and later handles reuse them.
					connection = getConnection();
					connection.setAutoCommit(false);
					insert = connection.prepareStatement(INSERT);
				}
				bind(insert, handle);
				insert.addBatch();
				handles.add(handle);
			} catch (Exception e) {
				throw new EJBException("Storing the timer " + handle.getTimerId() + " failed.", e);
			}
		}

		public void commit() throws ContainerException {
			if (connection == null) {
				return;
			}
			try {
				// If the batch or the commit fails, no handle is marked persisted and the caller
				// may roll back.
				insert.executeBatch();
				connection.commit();
			} catch (SQLException e) {
				throw new ContainerException("Committing the stored timers failed.", e);
			}
			for (TimerHandleImpl h : handles) {
				h.setPersisted(true);
			}
		}

		public void rollback() throws ContainerException {
			if (connection == null) {
				return;
			}
			try {
				connection.rollback();
			} catch (SQLException e) {
				throw new ContainerException("Rolling the stored timers back failed.", e);
			}
		}

		/**
		 * Does nothing when no handle was added; a failure to close is only logged at FINE.
		 */
		public void close() {
			if (connection == null) {
				return;
			}
			try {
				connection.close();
			} catch (SQLException e) {
				logger.log(Level.FINE, "Closing the timer connection failed.", e);
			}
		}
	}
}
