/*
 * Keeps the runtime domain's cluster data-source list in step with the entries added to or removed
 * from the configuration, and records each result as a ConfigurationChange under one list-level
 * change. add makes sure the resources and data-source containers exist. A duplicate id is marked
 * pending; otherwise JDBCResourceService creates the entry before it is appended. remove lets
 * JDBCResourceService delete a matching entry before dropping it, and treats a missing list or
 * entry as already done. Both finish by storing the runtime list as the current value of the list
 * change.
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
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ResourcesType;

public class ClusterDsTypeCreateDeleteHandler implements ListHandler<ClusterDsType> {
    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    @Override
    public String getQuery() {
        return QueryFactory.getClusterDsList();
    }

    @Override
    public String getId() {
        // Entries are keyed by data source id, matched against getDataSourceId() in both add and
        // remove.
        return "dataSourceId";
    }

    @Override
    public void add(Observable observable, String id, ClusterDsType target) {
        DomainType domainTypeRuntime = (DomainType) observable.getRootObject();

        if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
            logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415, this.getClass().getSimpleName(), JeusMessage_Configuration._416, id);
        }

        // Missing resources or data-source containers are created first, so getClusterDs below
        // always has non-null parents; with no resources element, both are created.
        if (domainTypeRuntime.isSetResources()) {
            ResourcesType resourcesTypeRuntime = domainTypeRuntime.getResources();
            if (!resourcesTypeRuntime.isSetDataSource()) {
                DataSourceType dataSourceTypeRuntime = ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourceType();
                resourcesTypeRuntime.setDataSource(dataSourceTypeRuntime);
            }
        } else {
            ResourcesType resourcesTypeRuntime = ObjectFactoryHelper.getJeusDDObjectFactory().createResourcesType();
            domainTypeRuntime.setResources(resourcesTypeRuntime);

            DataSourceType dataSourceTypeRuntime = ObjectFactoryHelper.getJeusDDObjectFactory().createDataSourceType();
            resourcesTypeRuntime.setDataSource(dataSourceTypeRuntime);
        }

        List<ClusterDsType> clusterDsTypeListRuntime = domainTypeRuntime.getResources().getDataSource().getClusterDs();
        assert clusterDsTypeListRuntime != null;

        ConfigurationChange clusterDsTypeListConfigurationChange;
        // The local variable is only used to create the list-level change; the lookup below then
        // fetches whichever list change exists, new or from an earlier call.
        if (observable.getChange().getChildChange(getQuery()) == null) {
            clusterDsTypeListConfigurationChange = new ConfigurationChange(getQuery());
            observable.getChange().addChildChange(clusterDsTypeListConfigurationChange);

        }
        ConfigurationChange clusterDsTypeConfigurationChange = new ConfigurationChange(getQuery(), id);
        observable.getChange().getChildChange(getQuery()).addChildChange(clusterDsTypeConfigurationChange);

        ClusterDsType clusterDsTypeFound = null;
        for (ClusterDsType clusterDsType : clusterDsTypeListRuntime) {
            if (id.equals(clusterDsType.getDataSourceId())) {
                clusterDsTypeFound = clusterDsType;
                break;
            }
        }

        // An entry with this id is already live and is not replaced; the change keeps the existing
        // entry as both old and current values and stays pending.
        if (clusterDsTypeFound != null) {
            if (logger.isLoggable(JeusMessage_Configuration._511_LEVEL)) {
                logger.log(JeusMessage_Configuration._511_LEVEL, JeusMessage_Configuration._511, id);
            }
            clusterDsTypeConfigurationChange.setValues(clusterDsTypeFound, target, clusterDsTypeFound);
            clusterDsTypeConfigurationChange.setPending();

            if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
                logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, JeusMessage_Configuration._416, id);
            }
        } else {
            try {
                // JDBC processing runs before the append, so a DBDataSourceException leaves the
                // runtime list unchanged and the change pending with a null current value.
                JDBCResourceService.getInstance().processClusterDsTypeOnCreate(target);
                clusterDsTypeListRuntime.add(target);

                clusterDsTypeConfigurationChange.setValues(null, target, target);
                clusterDsTypeConfigurationChange.setActivated();

                if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
                    logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._416, id);
                }
            } catch (DBDataSourceException dbDataSourceException) {
                clusterDsTypeConfigurationChange.setValues(null, target, null);
                clusterDsTypeConfigurationChange.setPending();
                if (logger.isLoggable(JeusMessage_Configuration._419_LEVEL)) {
                    logger.log(JeusMessage_Configuration._419_LEVEL, JeusMessage_Configuration._419, JeusMessage_Configuration._416, id, dbDataSourceException);
                }
            }
        }
        // Each add refreshes the list change's current value with the whole runtime list,
        // including entries added by earlier calls.
        observable.getChange().getChildChange(getQuery()).setValues(null, null, clusterDsTypeListRuntime);

    }

    @Override
    public void remove(Observable observable, String id, ClusterDsType target) {
        if (logger.isLoggable(JeusMessage_Configuration._415_LEVEL)) {
            logger.log(JeusMessage_Configuration._415_LEVEL, JeusMessage_Configuration._415, this.getClass().getSimpleName(), JeusMessage_Configuration._417, id);
        }
        ConfigurationChange clusterDsTypeListConfigurationChange;
        if (observable.getChange().getChildChange(getQuery()) == null) {
            clusterDsTypeListConfigurationChange = new ConfigurationChange(getQuery());
            observable.getChange().addChildChange(clusterDsTypeListConfigurationChange);
        }
        ConfigurationChange clusterDsTypeConfigurationChange = new ConfigurationChange(getQuery(), id);
        observable.getChange().getChildChange(getQuery()).addChildChange(clusterDsTypeConfigurationChange);

        DomainType domainTypeRuntime = (DomainType) observable.getRootObject();
        // Stays null when either the resources or the data-source element is absent, which sends
        // control to the nothing-to-remove branch.
        List<ClusterDsType> clusterDsTypeListRuntime = null;
        if (domainTypeRuntime.isSetResources()) {
            ResourcesType resourcesTypeRuntime = domainTypeRuntime.getResources();
            if (resourcesTypeRuntime.isSetDataSource()) {
                clusterDsTypeListRuntime = domainTypeRuntime.getResources().getDataSource().getClusterDs();
            }
        }

        if (clusterDsTypeListRuntime != null) {
            ClusterDsType clusterDsTypeFound = null;
            for (ClusterDsType clusterDsType : clusterDsTypeListRuntime) {
                if (id.equals(clusterDsType.getDataSourceId())) {
                    clusterDsTypeFound = clusterDsType;
                    break;
                }
            }
            // No matching entry in the runtime list: the removal is already in effect, so it is
            // activated with all values null.
            if (clusterDsTypeFound == null) {
                if (logger.isLoggable(JeusMessage_Configuration._513_LEVEL)) {
                    logger.log(JeusMessage_Configuration._513_LEVEL, JeusMessage_Configuration._513, id);
                }
                clusterDsTypeConfigurationChange.setValues(null, null, null);
                clusterDsTypeConfigurationChange.setActivated();
            } else {
                // The JDBC service gets the target from the configuration, but the list drops the
                // runtime instance found by id, which may be a different object with equal id.
                JDBCResourceService.getInstance().processClusterDsTypeOnDelete(target);
                clusterDsTypeListRuntime.remove(clusterDsTypeFound);
                clusterDsTypeConfigurationChange.setValues(target, null, null);
                clusterDsTypeConfigurationChange.setActivated();
            }
        } else {
            if (logger.isLoggable(JeusMessage_Configuration._512_LEVEL)) {
                logger.log(JeusMessage_Configuration._512_LEVEL, JeusMessage_Configuration._512);
            }
            clusterDsTypeConfigurationChange.setValues(null, null, null);
            clusterDsTypeConfigurationChange.setActivated();
        }

        if (logger.isLoggable(JeusMessage_Configuration._418_LEVEL)) {
            logger.log(JeusMessage_Configuration._418_LEVEL, JeusMessage_Configuration._418, JeusMessage_Configuration._417, id);
        }
        // When the runtime has no data-source element, the list change's current value is set to
        // null.
        observable.getChange().getChildChange(getQuery()).setValues(null, null, clusterDsTypeListRuntime);
    }
}
