/*
 * Handles database entries entering or leaving the domain's database list, matched by
 * dataSourceId. add creates any missing resources and data-source elements. It keeps an entry
 * already live under the same ID and marks the change pending; otherwise it adds the entry to the
 * runtime list once JDBCResourceService has processed it. remove unbinds the live entry's export
 * name if it is bound, deletes it from the service, and drops it from the list; a
 * DBDataSourceException keeps the entry live and the change pending. Each call records one child
 * change under a list change created on demand, and gives the list change the runtime list as its
 * result.
 */
package jeus.server.config;

import java.util.List;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * Applies database entries, added to or removed from the domain configuration, to the runtime
 * resources/data-source/database list and to the JDBC resource service. A new entry is bound by the
 * observers of the servers' and clusters' data-source lists; a removed entry still bound on this
 * server loses its pool and its name here.
 */
public class DatabaseTypeCreateDeleteHandler implements ListHandler<DatabaseType> {
    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    @Override
    public String getQuery() {
        // Names the watched list and is also the key of the list change under the observable's
        // change.
        return QueryFactory.getDatabaseList();
    }

    @Override
    public String getId() {
        // The property that identifies entries; find matches on the same dataSourceId.
        return "dataSourceId";
    }

    @Override
    public void add(Observable observable, String id, DatabaseType target) {
        if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
            logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415, getClass().getSimpleName(), JeusMessage_Configuration._416, id);
        }
        DomainType domainTypeRuntime = (DomainType) observable.getRootObject();
        // These elements are created before the service is called, so they remain even when the
        // entry is rejected.
        if (!domainTypeRuntime.isSetResources()) {
            domainTypeRuntime.setResources(ObjectFactoryHelper.getJeusDDObjectFactory().createResourcesType());
        }
        if (!domainTypeRuntime.getResources().isSetDataSource()) {
            domainTypeRuntime.getResources().setDataSource(ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourceType());
        }
        List<DatabaseType> databaseTypeListRuntime = domainTypeRuntime.getResources().getDataSource().getDatabase();
        ConfigurationChange databaseTypeConfigurationChange = composeConfigurationChange(observable, id);

        // A second add of an ID already in the runtime list must not create a second entry.
        DatabaseType databaseTypeFound = find(databaseTypeListRuntime, id);
        if (databaseTypeFound != null) {
            // An entry with this id is already live and is kept as it is.
            if (logger.isLoggable(JeusMessage_Configuration._501_LEVEL)) {
                logger.log(JeusMessage_Configuration._501_LEVEL, JeusMessage_Configuration._501, id);
            }
            // Pending with the existing entry as result: the incoming target is not applied.
            databaseTypeConfigurationChange.setPending(databaseTypeFound, target, databaseTypeFound);
            if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
                logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, JeusMessage_Configuration._416, id);
            }
        } else {
            try {
                // The service validates the entry before the runtime list takes it.
                JDBCResourceService.getInstance().processDatabaseTypeOnCreate(target);
                // The entry joins the runtime list only after the service accepted it, so a
                // rejected entry never appears there.
                databaseTypeListRuntime.add(target);
                databaseTypeConfigurationChange.setActivated(null, target, target);
                if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
                    logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._416, id);
                }
            } catch (DBDataSourceException dbDataSourceException) {
                // Pending with result null, since nothing of this ID is live.
                databaseTypeConfigurationChange.setPending(null, target, null);
                if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
                    logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, JeusMessage_Configuration._416, id, dbDataSourceException);
                }
            }
        }
        // Only the result is set, and it is the same runtime list object for every entry of a
        // batch.
        observable.getChange().getChildChange(getQuery()).setValues(null, null, databaseTypeListRuntime);
    }

    @Override
    public void remove(Observable observable, String id, DatabaseType target) {
        if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
            logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415, getClass().getSimpleName(), JeusMessage_Configuration._417, id);
        }
        ConfigurationChange databaseTypeConfigurationChange = composeConfigurationChange(observable, id);
        DomainType domainTypeRuntime = (DomainType) observable.getRootObject();
        // Resources or the data-source element may be absent; a null list means no database is
        // configured at runtime.
        DataSourceType dataSourceTypeRuntime = domainTypeRuntime.isSetResources() ? domainTypeRuntime.getResources().getDataSource() : null;
        List<DatabaseType> databaseTypeListRuntime = dataSourceTypeRuntime == null ? null : dataSourceTypeRuntime.getDatabase();

        DatabaseType databaseTypeFound = databaseTypeListRuntime == null ? null : find(databaseTypeListRuntime, id);
        if (databaseTypeFound == null) {
            // Nothing of this id runs here, so there is nothing to undo.
            if (databaseTypeListRuntime == null) {
                if (logger.isLoggable(JeusMessage_Configuration._502_LEVEL)) {
                    logger.log(JeusMessage_Configuration._502_LEVEL, JeusMessage_Configuration._502);
                }
            } else if (logger.isLoggable(JeusMessage_Configuration._503_LEVEL)) {
                logger.log(JeusMessage_Configuration._503_LEVEL, JeusMessage_Configuration._503, id);
            }
            // With nothing live to undo, the removal is in effect at once, so every value is null.
            databaseTypeConfigurationChange.setActivated(null, null, null);
            logActivated(id);
        } else {
            JDBCResourceService service = JDBCResourceService.getInstance();
            try {
                // Only an export name this server has bound is unbound; an entry not bound here
                // goes straight to deletion.
                if (service.getAllJDBCBindInfo().containsKey(databaseTypeFound.getExportName())) {
                    service.processDatabaseTypeOnRemove(databaseTypeFound);
                }
                // The service deletes the target from the change, while the list drops the runtime
                // object that find returned.
                service.processDatabaseTypeOnDelete(target);
                databaseTypeListRuntime.remove(databaseTypeFound);
                databaseTypeConfigurationChange.setActivated(target, null, null);
                logActivated(id);
            } catch (DBDataSourceException dbDataSourceException) {
                // The name could not be unbound: the entry stays live.
                databaseTypeConfigurationChange.setPending(target, null, databaseTypeFound);
                if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
                    logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, JeusMessage_Configuration._417, id, dbDataSourceException);
                }
            }
        }
        observable.getChange().getChildChange(getQuery()).setValues(null, null, databaseTypeListRuntime);
    }

    private static void logActivated(String id) {
        if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
            logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._417, id);
        }
    }

    /**
     * The change of one entry, under the change of the list, which the first entry of a batch
     * creates.
     */
    private ConfigurationChange composeConfigurationChange(Observable observable, String id) {
        // The first entry of a batch creates the list change; later entries find it by query and
        // reuse it.
        if (observable.getChange().getChildChange(getQuery()) == null) {
            observable.getChange().addChildChange(new ConfigurationChange(getQuery()));
        }
        ConfigurationChange databaseTypeConfigurationChange = new ConfigurationChange(getQuery(), id);
        observable.getChange().getChildChange(getQuery()).addChildChange(databaseTypeConfigurationChange);
        return databaseTypeConfigurationChange;
    }

    /**
     * Linear search that returns the first entry whose dataSourceId equals id; id must be non-null
     * because equals is called on it.
     */
    private static DatabaseType find(List<DatabaseType> databaseTypeList, String id) {
        for (DatabaseType databaseType : databaseTypeList) {
            if (id.equals(databaseType.getDataSourceId())) {
                return databaseType;
            }
        }
        return null;
    }
}
