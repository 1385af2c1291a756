package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyObserver;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.DatabaseType;

/**
 * Applies changes under one database element. The connection pool's changes go to
 * DatabaseConnectionPoolTypeModifyHandler; the connection settings of the vendor data source are
 * used when connections are made, so their changes stay pending.
 */
public class DatabaseTypeModifyHandler extends AbstractJDBCModifyHandler {
    public static final String CONNECTION_POOL = "connectionPool";

    public DatabaseTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        query = QueryFactory.getDatabase(dataSourceId);
        queries = new String[]{"exportName", "dataSourceClassName", "dataSourceType", "vendor",
                "serverName", "portNumber", "databaseName", "user", "password", "loginTimeout", "driverType",
                "description", "isolationLevel", "autoCommit", "stmtQueryTimeout", "poolDestroyTimeout",
                "supportXaEmulation", "actionOnConnectionLeak", "property", CONNECTION_POOL};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        DatabaseType databaseTypeRuntime = (DatabaseType) Utils.read(observable.getRootObject(), query);
        // The change of the database, which the connection pool's handlers look up by query.
        ConfigurationChange databaseTypeConfigurationChange = composeConfigurationChange(null, observable.getChange());

        for (String childQuery : changes.keySet()) {
            if (childQuery.equals(Constants.THIS)) {
                continue;
            }
            Modify childModify = changes.get(childQuery);
            ConfigurationChange childConfigurationChange = composeConfigurationChange(childQuery, databaseTypeConfigurationChange);
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), childModify);
            }

            // A pool element removed as a whole is left to the next start.
            if (childQuery.equals(CONNECTION_POOL) && !(childModify instanceof Delete) && databaseTypeRuntime != null
                    && databaseTypeRuntime.getConnectionPool() != null) {
                new ModifyObserver(new DatabaseConnectionPoolTypeModifyHandler(dataSourceId))
                        .update(observable, childModify.getOldValue(), childModify.getNewValue());
                continue;
            }

            pending(childConfigurationChange, childModify);
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
            }
        }

        determineConfigurationChangeValues(databaseTypeConfigurationChange, changes.get(Constants.THIS), databaseTypeRuntime);
    }
}
