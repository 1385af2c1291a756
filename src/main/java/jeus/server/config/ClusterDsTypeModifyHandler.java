/*
 * Applies live edits to a cluster data source. For each changed child element, it pushes one
 * property to the cluster connection pool through JDBCResourceInternal, copies the value into the
 * runtime ClusterDsType, and marks that child's ConfigurationChange activated or pending. The
 * constructor fixes the query that locates this data source and the child keys the handler knows.
 * applyChanges reads the runtime object, composes a parent change, and walks every changed key
 * except "_this_". It ends by passing the "_this_" entry to determineConfigurationChangeValues. A
 * pool that is not yet created still counts as activated, with the value handed to
 * JDBCModifyHandlerHelper.setProperty, while other pool errors leave the change pending.
 */
package jeus.server.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ComponentDataSourcesType;

/**
 * Handles only five keys dynamically, one pool property each: the selector, load balancing, the
 * "UseFastFailOver" flag, failback and the component list; any other key is left pending.
 */
public class ClusterDsTypeModifyHandler extends AbstractJDBCModifyHandler {

    /**
     * Keys of the changes map that applyChanges branches on; each maps to a differently named pool
     * property, e.g. LOAD_BALANCE is sent as "UseLoadbalancing" and IS_PRE_CONN as
     * "UseFastFailOver".
     */
    public static final String DATA_SOURCE_SELECTOR = "dataSourceSelector";
    public static final String LOAD_BALANCE = "loadBalance";
    public static final String IS_PRE_CONN = "isPreConn";
    public static final String USE_FAILBACK = "useFailback";
    public static final String COMPONENT_DATA_SOURCES = "componentDataSources";

    // In Modify Object
    static final String DATA_SOURCE_ID = "dataSourceId";
    /**
     * DATA_SOURCE_ID and EXPORT_NAME are listed in queries but have no branch in applyChanges, so
     * a change to either reaches the non-dynamic fallback and stays pending.
     */
    static final String EXPORT_NAME = "exportName";

    //-----------------------------------------------------
    // for Constructor
    //-----------------------------------------------------
    public ClusterDsTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);

        // query is the path Utils.read resolves in applyChanges to the runtime ClusterDsType for
        // this id, and it is also what every success or failure message logs.
        query = QueryFactory.getClusterDs(dataSourceId);
        queries = new String[]
                {
                        DATA_SOURCE_SELECTOR, LOAD_BALANCE, IS_PRE_CONN, USE_FAILBACK, COMPONENT_DATA_SOURCES, DATA_SOURCE_ID, EXPORT_NAME
                };
    }

    //-----------------------------------------------------
    // for apply
    //-----------------------------------------------------

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        // Read value from Runtime Configuration
        ClusterDsType clusterDsTypeRuntime = (ClusterDsType) Utils.read(observable.getRootObject(), query);

        //find parent ConfigurationChange.
        ConfigurationChange clusterDsTypeConfigurationChange = composeConfigurationChange(null, observable.getChange());

        // Every dynamic branch sends its property to the live pool through this shared instance
        // before touching the runtime object.
        JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();

        // Shared across iterations; each branch assigns it before use, so no value carries over
        // from an earlier key.
        Object runtimeValue = null;
        // One map is reused for all children and cleared at the start of each pass, so each
        // updateClusterCP call carries only the current child's single property.
        Map<String, Object> properties = new HashMap<String, Object>();
        for (String childQuery : changes.keySet()) {
            // "_this_" stands for the cluster data source element itself, not a property; it is
            // handled once after the loop.
            if (childQuery.equals("_this_"))
                continue;

            properties.clear();
            Modify childModify = changes.get(childQuery);
            // Each child change is nested under the parent change composed for the whole cluster
            // data source, so the status of each property is recorded separately.
            ConfigurationChange childConfigurationChange = composeConfigurationChange(childQuery, clusterDsTypeConfigurationChange);

            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), childModify);
            }

            // data-source-selector
            if (childQuery.equals(DATA_SOURCE_SELECTOR)) {
                // Deleting the selector sends an empty string to the pool instead of a default
                // value, unlike the boolean settings below.
                if (childModify instanceof Delete) {
                    runtimeValue = "";
                } else {
                    runtimeValue = childModify.getNewValue();
                }

                // toString requires a non-null value, so a non-Delete change whose new value is
                // null throws NullPointerException here before the pool is touched.
                properties.put("DataSourceSelector", runtimeValue.toString());

                try {
                    // The pool is updated first; if it throws, the runtime ClusterDsType keeps its
                    // old value, so the two do not disagree.
                    jdbcResourceInternal.updateClusterCP(dataSourceId, properties);
                    clusterDsTypeRuntime.setDataSourceSelector((String) runtimeValue);
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException ce) {
                    // pool not created: keep the value through the helper instead
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    // When the pool does not exist yet, the runtime ClusterDsType is not set; the
                    // value is stored through the helper under the data source id and the pool
                    // property name instead.
                    JDBCModifyHandlerHelper.setProperty(dataSourceId, "DataSourceSelector", runtimeValue);
                } catch (ConnectionPoolException ce) {
                    // Any other pool failure leaves the runtime object and the helper untouched
                    // and marks the change pending, with the exception logged.
                    pending(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, ce);
                    }
                }

                // Skips the remaining branches and the non-dynamic fallback at the end of the loop
                // body.
                continue;
            }

            // load-balance
            if (childQuery.equals(LOAD_BALANCE)) {
                if (childModify instanceof Delete) {
                    // Removing the element restores the schema default from getDefaultLoadBalance
                    // rather than clearing it.
                    runtimeValue = clusterDsTypeRuntime.getDefaultLoadBalance();
                } else {
                    runtimeValue = childModify.getNewValue();
                }

                // The pool receives the Boolean's text form, e.g. Boolean.TRUE becomes "true",
                // while the runtime object receives the Boolean itself.
                properties.put("UseLoadbalancing", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateClusterCP(dataSourceId, properties);
                    // The cast requires the new value to be a Boolean; any other type throws
                    // ClassCastException after the pool has already been updated.
                    clusterDsTypeRuntime.setLoadBalance((Boolean) runtimeValue);
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException ce) {
                    // pool not created: keep the value through the helper instead
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    JDBCModifyHandlerHelper.setProperty(dataSourceId, "UseLoadbalancing", runtimeValue);
                } catch (ConnectionPoolException ce) {
                    pending(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, ce);
                    }
                }

                continue;
            }

            // is-pre-conn
            if (childQuery.equals(IS_PRE_CONN)) {
                if (childModify instanceof Delete) {
                    runtimeValue = clusterDsTypeRuntime.getDefaultIsPreConn();
                } else {
                    runtimeValue = childModify.getNewValue();
                }

                // is-pre-conn is pushed to the pool under the property name "UseFastFailOver".
                properties.put("UseFastFailOver", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateClusterCP(dataSourceId, properties);
                    clusterDsTypeRuntime.setIsPreConn((Boolean) runtimeValue);
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException ce) {
                    // pool not created: keep the value through the helper instead
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    JDBCModifyHandlerHelper.setProperty(dataSourceId, "UseFastFailOver", runtimeValue);
                } catch (ConnectionPoolException ce) {
                    pending(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, ce);
                    }
                }

                continue;
            }

            // use-failback
            if (childQuery.equals(USE_FAILBACK)) {
                if (childModify instanceof Delete) {
                    // As with the other boolean settings, a Delete falls back to the getter's
                    // default value.
                    runtimeValue = clusterDsTypeRuntime.getDefaultUseFailback();
                } else {
                    runtimeValue = childModify.getNewValue();
                }

                properties.put("UseFailback", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateClusterCP(dataSourceId, properties);
                    clusterDsTypeRuntime.setUseFailback((Boolean) runtimeValue);
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException ce) {
                    // pool not created: keep the value through the helper instead
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    JDBCModifyHandlerHelper.setProperty(dataSourceId, "UseFailback", runtimeValue);
                } catch (ConnectionPoolException ce) {
                    pending(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, ce);
                    }
                }

                continue;
            }

            // component-data-sources
            if (childQuery.equals(COMPONENT_DATA_SOURCES)) {
                // Adding or deleting the whole component list is skipped with no activated or
                // pending mark; only a modification of an existing list is applied.
                if (childModify instanceof Delete || childModify instanceof Add)
                    continue;

                runtimeValue = childModify.getNewValue();
                // The new value must be a ComponentDataSourcesType; its data source names are the
                // list sent to the pool.
                List<String> componentDataSourceList = ((ComponentDataSourcesType) runtimeValue).getDataSource();

                //format from List to String
                StringBuffer componentDataSources = new StringBuffer();
                // Joins the names with commas and no trailing comma, e.g. [ds1, ds2, ds3] becomes
                // "ds1,ds2,ds3", one name stays as it is, and an empty list gives "".
                for (int i = 0; i < componentDataSourceList.size(); i++) {
                    componentDataSources.append(componentDataSourceList.get(i));

                    if (i != (componentDataSourceList.size() - 1)) {
                        componentDataSources.append(",");
                    }
                }

                properties.put("DataSourceList", componentDataSources.toString());

                try {
                    jdbcResourceInternal.updateClusterCP(dataSourceId, properties);
                    clusterDsTypeRuntime.setComponentDataSources((ComponentDataSourcesType) runtimeValue);
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException ce) {
                    // pool not created: keep the value through the helper instead
                    activated(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    // The helper receives the ComponentDataSourcesType object, not the
                    // comma-joined string that was sent to the pool.
                    JDBCModifyHandlerHelper.setProperty(dataSourceId, "DataSourceList", runtimeValue);
                } catch (ConnectionPoolException ce) {
                    pending(childConfigurationChange, childModify);

                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, ce);
                    }
                }

                continue;
            }

            // non dynamic
            pending(childConfigurationChange, childModify);

            // Reached by every key without a branch above, including dataSourceId and exportName;
            // such changes only take effect later, so they stay pending.
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
            }
        }

        // Runs once, after all children are processed; if the map has no "_this_" entry, get
        // returns null and that null is passed on.
        determineConfigurationChangeValues(clusterDsTypeConfigurationChange, changes.get("_this_"), clusterDsTypeRuntime);
    }
}
