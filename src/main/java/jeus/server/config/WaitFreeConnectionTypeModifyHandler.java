/*
 * Applies edits of a data source's wait-for-free-connection settings. applyChanges finds the
 * matching node in the change tree under the database and connection-pool nodes. For each changed
 * child it sends a one-entry property map to the live pool, or to JDBCModifyHandlerHelper when no
 * pool exists yet. It then writes the value into the runtime bean and activates the child change.
 * A ConnectionPoolException leaves the child pending. determineConfigurationChangeValues finally
 * settles the parent node.
 */
package jeus.server.config;

import java.util.HashMap;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.WaitFreeConnectionType;

/**
 * Applies changes to whether a data source's pool waits for a free connection when it is full, and
 * for how long. Each value goes to the live pool first and then into the runtime configuration.
 */
public class WaitFreeConnectionTypeModifyHandler extends AbstractJDBCModifyHandler {
    /**
     * Also the keys of the change map: any key other than ENABLE_WAIT and THIS is treated as
     * WAIT_TIME.
     */
    public static final String ENABLE_WAIT = "enableWait";
    public static final String WAIT_TIME = "waitTime";

    public WaitFreeConnectionTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        query = QueryFactory.getWaitFreeConnection(dataSourceId);
        queries = new String[]{ENABLE_WAIT, WAIT_TIME};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        WaitFreeConnectionType waitFreeConnectionTypeRuntime = (WaitFreeConnectionType) Utils.read(observable.getRootObject(), query);
        // The change tree is walked from database to connection pool to this element, matching the
        // nesting of the configuration.
        ConfigurationChange waitFreeConnectionTypeConfigurationChange = observable.getChange()
                .getChildChange(QueryFactory.getDatabase(dataSourceId))
                .getChildChange(QueryFactory.getConnectionPool(dataSourceId)).getChildChange(query);
        JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();
        Map<String, Object> properties = new HashMap<String, Object>();

        // Iterates the map's keys rather than queries, so only changed children are visited, in
        // the map's order.
        for (String childQuery : changes.keySet()) {
            if (childQuery.equals(Constants.THIS)) {
                continue;
            }
            // The map is reused, and clearing it makes each updateCP call carry exactly one
            // property.
            properties.clear();
            Modify childModify = changes.get(childQuery);
            ConfigurationChange childConfigurationChange = composeConfigurationChange(childQuery, waitFreeConnectionTypeConfigurationChange);
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), childModify);
            }

            // A removed setting falls back to its default.
            String property;
            // For a Delete the runtime bean's default is used, so removing waitTime sends the
            // default wait time rather than nothing.
            Object runtimeValue;
            if (childQuery.equals(ENABLE_WAIT)) {
                property = "EnableWait";
                runtimeValue = childModify instanceof Delete ? waitFreeConnectionTypeRuntime.getDefaultEnableWait() : childModify.getNewValue();
            } else {
                property = "WaitTime";
                runtimeValue = childModify instanceof Delete ? waitFreeConnectionTypeRuntime.getDefaultWaitTime() : childModify.getNewValue();
            }
            // The pool receives a string, for example "true" or "5000", while the runtime bean
            // below takes the Boolean or Long itself.
            properties.put(property, runtimeValue.toString());

            try {
                try {
                    // A missing pool is caught inside, so the fallback still counts as success and
                    // the runtime bean is updated.
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                } catch (ConnectionPoolNotCreatedException e) {
                    // No pool yet: the pool to be made takes the value.
                    JDBCModifyHandlerHelper.setProperty(dataSourceId, property, runtimeValue);
                }
                if (childQuery.equals(ENABLE_WAIT)) {
                    // Casts expect the edited values to be Boolean and Long.
                    waitFreeConnectionTypeRuntime.setEnableWait((Boolean) runtimeValue);
                } else {
                    waitFreeConnectionTypeRuntime.setWaitTime((Long) runtimeValue);
                }
                activated(childConfigurationChange, childModify);
                if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                    logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                }
            } catch (ConnectionPoolException e) {
                // The runtime bean keeps its old value for this child.
                pending(childConfigurationChange, childModify);
                if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                    logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                }
            }
        }

        // Runs after every child, so the parent's values reflect the runtime bean once all
        // children were applied or left pending.
        determineConfigurationChangeValues(waitFreeConnectionTypeConfigurationChange, changes.get(Constants.THIS), waitFreeConnectionTypeRuntime);
    }
}
