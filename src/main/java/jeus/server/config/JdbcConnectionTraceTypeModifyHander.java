/*
 * Applies live edits to one data source's connection-trace settings. The constructor binds the
 * handler to a data source and fixes the configuration path and the three child keys it handles.
 * applyChanges walks each changed key, takes either the new value or the runtime default, and
 * pushes it to the connection pool before copying it into the runtime configuration object. Each
 * child change is marked activated or pending depending on how the pool reacts. The parent change
 * is settled last from the "_this_" entry.
 */
package jeus.server.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.JdbcConnectionTraceType;

public class JdbcConnectionTraceTypeModifyHander extends AbstractJDBCModifyHandler {
	public static final String ENABLED = "enabled";
	public static final String GET_CONNECTION_TRACE = "getConnectionTrace";
	public static final String AUTO_COMMIT_TRACE = "autoCommitTrace";

	/**
	 * The query path built here is reused by applyChanges to read the runtime object, to find the
	 * change node, and as the subject of every log message.
	 */
	public JdbcConnectionTraceTypeModifyHander(final String dataSourceId) {
		super(dataSourceId);
		query = QueryFactory.getConnectionTrace(dataSourceId);
		queries = new String[] { ENABLED, GET_CONNECTION_TRACE, AUTO_COMMIT_TRACE };
	}

	@Override
	public void applyChanges(final Observable observable, final Map<String, Modify> changes) {
		// The runtime trace object is read from the observable's root by query. Every branch below
		// writes the accepted value into this object.
		final JdbcConnectionTraceType jdbcConnectionTraceTypeRuntime = (JdbcConnectionTraceType) Utils.read(
		    observable.getRootObject(), query);
		// The change tree is walked database, then connection pool, then trace node. Each child
		// change is composed under this node, so the path must match the one used when the change
		// was recorded.
		final ConfigurationChange jdbcConnectionTraceTypeConfigurationChange = observable.getChange()
		    .getChildChange(QueryFactory.getDatabase(dataSourceId))
		    .getChildChange(QueryFactory.getConnectionPool(dataSourceId)).getChildChange(query);
		final JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();
		Object runtimeValue;
		ConfigurationChange childConfigurationChange;
		String childQuery;
		Modify childModify;
		Map<String, Object> properties = new HashMap<String, Object>();
		for (Iterator<String> i = changes.keySet().iterator(); i.hasNext();) {
			childQuery = i.next();
			// The "_this_" entry describes the trace node itself, not a property. It is handled
			// once, after the loop.
			if (childQuery.equals("_this_"))
				continue;
			// The map is cleared on each pass so updateCP gets only the current key. For example,
			// changing enabled and getConnectionTrace together sends two one-entry updates, not
			// one cumulative map.
			properties.clear();
			childModify = changes.get(childQuery);
			childConfigurationChange = composeConfigurationChange(childQuery,
			    jdbcConnectionTraceTypeConfigurationChange);

			if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
				logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass()
				    .getSimpleName(), childModify);
			}

			if (childQuery.equals(ENABLED)) {
				// A Delete restores the runtime object's default rather than leaving the property
				// unset.
				if (childModify instanceof Delete) {
					runtimeValue = jdbcConnectionTraceTypeRuntime.getDefaultEnabled();
				}
				else {
					runtimeValue = childModify.getNewValue();
				}
				// The pool receives the value as a string. The setter below casts the same object
				// to Boolean, so a new value must be a Boolean.
				properties.put("EnableConnectionTrace", runtimeValue.toString());
				try {
					// The pool is updated before the runtime object is set. If updateCP throws,
					// the runtime value is left unchanged.
					jdbcResourceInternal.updateCP(dataSourceId, properties);
					jdbcConnectionTraceTypeRuntime.setEnabled((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
				} catch (ConnectionPoolNotCreatedException e) {
					jdbcConnectionTraceTypeRuntime.setEnabled((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
					JDBCModifyHandlerHelper.setProperty(dataSourceId, "EnableConnectionTrace", runtimeValue);
				} catch (ConnectionPoolException e) {
					pending(childConfigurationChange, childModify);

					if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
						logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
					}
				}
				// Each handled key ends with continue, so it never reaches the non-dynamic
				// fallback at the end of the loop.
				continue;
			}
			// Same update, activate-or-pending sequence, for the UseGetConnectionTrace pool
			// property.
			if (childQuery.equals(GET_CONNECTION_TRACE)) {
				if (childModify instanceof Delete) {
					runtimeValue = jdbcConnectionTraceTypeRuntime.getDefaultGetConnectionTrace();
				}
				else {
					runtimeValue = childModify.getNewValue();
				}
				properties.put("UseGetConnectionTrace", runtimeValue.toString());
				try {
					jdbcResourceInternal.updateCP(dataSourceId, properties);
					jdbcConnectionTraceTypeRuntime.setGetConnectionTrace((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
				} catch (ConnectionPoolNotCreatedException e) {
					jdbcConnectionTraceTypeRuntime.setGetConnectionTrace((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
					JDBCModifyHandlerHelper.setProperty(dataSourceId, "UseGetConnectionTrace", runtimeValue);
				} catch (ConnectionPoolException e) {
					pending(childConfigurationChange, childModify);

					if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
						logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
					}
				}
				continue;
			}
			// Same sequence again, for the UseSetAutoCommitTrace pool property.
			if (childQuery.equals(AUTO_COMMIT_TRACE)) {
				if (childModify instanceof Delete) {
					runtimeValue = jdbcConnectionTraceTypeRuntime.getDefaultAutoCommitTrace();
				}
				else {
					runtimeValue = childModify.getNewValue();
				}
				properties.put("UseSetAutoCommitTrace", runtimeValue.toString());
				try {
					jdbcResourceInternal.updateCP(dataSourceId, properties);
					jdbcConnectionTraceTypeRuntime.setAutoCommitTrace((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
				} catch (ConnectionPoolNotCreatedException e) {
					jdbcConnectionTraceTypeRuntime.setAutoCommitTrace((Boolean) runtimeValue);
					activated(childConfigurationChange, childModify);
					if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
						logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
					}
					JDBCModifyHandlerHelper.setProperty(dataSourceId, "UseSetAutoCommitTrace", runtimeValue);
				} catch (ConnectionPoolException e) {
					pending(childConfigurationChange, childModify);

					if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
						logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
					}
				}
				continue;
			}

			// Any key other than the three handled above cannot be applied at runtime. It is
			// marked pending and logged as non-dynamic.
			pending(childConfigurationChange, childModify);
			if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
				logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
				    "This is not a dynamic configuration.");
			}
		}
		// Runs after every child key has been processed. If the map holds no "_this_" entry,
		// changes.get passes null here.
		determineConfigurationChangeValues(jdbcConnectionTraceTypeConfigurationChange, changes.get("_this_"),
		    jdbcConnectionTraceTypeRuntime);
	}
}
