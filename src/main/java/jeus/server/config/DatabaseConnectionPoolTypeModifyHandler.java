package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.observer.ModifyObserver;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;

/**
 * Applies changes under the connection pool of one database. Pooling, waiting for a free
 * connection, validation and trace go to their own handlers, which update the live pool; the other
 * settings are read when connections are made and stay pending.
 */
public class DatabaseConnectionPoolTypeModifyHandler extends AbstractJDBCModifyHandler {
    public static final String POOLING = "pooling";
    public static final String WAIT_FREE_CONNECTION = "waitFreeConnection";
    public static final String CONNECTION_VALIDATION = "connectionValidation";
    public static final String CONNECTION_TRACE = "connectionTrace";

    public DatabaseConnectionPoolTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        query = QueryFactory.getConnectionPool(dataSourceId);
        queries = new String[]{POOLING, WAIT_FREE_CONNECTION, "maxUseCount", "delegationDatasource", "delegationDba",
                "dbaTimeout", CONNECTION_VALIDATION, "stmtCachingSize", "stmtFetchSize", CONNECTION_TRACE,
                "useSqlTrace", "keepConnectionHandleOpen", "initSql"};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        DatabaseConnectionPoolType connectionPoolTypeRuntime = (DatabaseConnectionPoolType) Utils.read(observable.getRootObject(), query);
        // Made by DatabaseTypeModifyHandler under the change of the database.
        ConfigurationChange connectionPoolTypeConfigurationChange = observable.getChange()
                .getChildChange(QueryFactory.getDatabase(dataSourceId)).getChildChange(query);

        for (String childQuery : changes.keySet()) {
            if (childQuery.equals(Constants.THIS)) {
                continue;
            }
            Modify childModify = changes.get(childQuery);
            // The sub-handlers find their change under this one by query.
            ConfigurationChange childConfigurationChange = composeConfigurationChange(childQuery, connectionPoolTypeConfigurationChange);
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), childModify);
            }

            // An element the running pool was not started with (validation switched on, for
            // example), or one removed as a whole, waits for the next start.
            ModifyHandler subHandler = getSubHandler(childQuery);
            if (subHandler != null && !(childModify instanceof Delete)
                    && Utils.read(connectionPoolTypeRuntime, childQuery) != null) {
                new ModifyObserver(subHandler).update(observable, childModify.getOldValue(), childModify.getNewValue());
                continue;
            }

            pending(childConfigurationChange, childModify);
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
            }
        }

        determineConfigurationChangeValues(connectionPoolTypeConfigurationChange, changes.get(Constants.THIS), connectionPoolTypeRuntime);
    }

    private ModifyHandler getSubHandler(String childQuery) {
        if (childQuery.equals(POOLING)) {
            return new OldPoolingTypeModifyHandler(dataSourceId);
        } else if (childQuery.equals(WAIT_FREE_CONNECTION)) {
            return new WaitFreeConnectionTypeModifyHandler(dataSourceId);
        } else if (childQuery.equals(CONNECTION_VALIDATION)) {
            return new JdbcConnectionValidationTypeModifyHandler(dataSourceId);
        } else if (childQuery.equals(CONNECTION_TRACE)) {
            return new JdbcConnectionTraceTypeModifyHander(dataSourceId);
        }
        return null;
    }
}
