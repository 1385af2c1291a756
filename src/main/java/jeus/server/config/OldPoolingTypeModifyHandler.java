/*
 * Applies changes to the pooling settings min, max, step and period of one data source's
 * connection pool. applyChanges reads the runtime pooling object and the matching
 * ConfigurationChange node, then turns each changed child into a runtime value: the new value, or
 * the object's default when the change is a Delete. It collects these as string properties under
 * pool property names and passes them to JDBCResourceInternal.updateCP. If the update succeeds, or
 * the pool has not been created yet, the runtime object is updated and each change is marked
 * activated; in the second case the values are also stored as pool properties. On any other pool
 * error the changes are marked pending, and the node's values are then settled from the "_this_"
 * entry in every case.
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
import jeus.xml.binding.jeusDD.OldPoolingType;

public class OldPoolingTypeModifyHandler extends AbstractJDBCModifyHandler {
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String STEP = "step";
    public static final String PERIOD = "period";

    /**
     * query and queries are inherited fields: query locates the pooling element for this data
     * source, and queries lists the child names this handler handles.
     */
    public OldPoolingTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        query = QueryFactory.getPooling(dataSourceId);
        queries = new String[]{MIN, MAX, STEP, PERIOD};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        OldPoolingType oldPoolingTypeRuntime = (OldPoolingType) Utils.read(observable.getRootObject(), query);
        // Walks the change tree from the database node through the connection pool node down to
        // the pooling node.
        ConfigurationChange oldPoolingTypeConfigurationChange = observable.getChange().getChildChange(QueryFactory.getDatabase(dataSourceId))
                .getChildChange(QueryFactory.getConnectionPool(dataSourceId)).getChildChange(query);

        JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();

        // to determine activated
        ConfigurationChange minConfigurationChange = null;
        ConfigurationChange maxConfigurationChange = null;
        ConfigurationChange stepConfigurationChange = null;
        ConfigurationChange periodConfigurationChange = null;

        // for logging
        Modify minChildModify = null;
        Modify maxChildModify = null;
        Modify stepChildModify = null;
        Modify periodChildModify = null;

        // for CP-ConnectionPoolService property
        Object minRuntimeValue = null;
        Object maxRuntimeValue = null;
        Object stepRuntimeValue = null;
        Object periodRuntimeValue = null;

        // for updateCP
        Map<String, Object> properties = new HashMap<String, Object>();

        // make runtime value for update cp
        for (String childQuery : changes.keySet()) {
            // The "_this_" entry describes the pooling element itself and is only used by
            // determineConfigurationChangeValues after the pool update; keys other than the four
            // children are ignored.
            if (childQuery.equals("_this_")) {
                continue;
            }

            if (childQuery.equals(MIN)) {
                minChildModify = changes.get(childQuery);
                minConfigurationChange = composeConfigurationChange(childQuery, oldPoolingTypeConfigurationChange);
                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), minChildModify);
                }

                // A Delete reverts the setting to the runtime object's default, so deleting min in
                // the configuration makes the pool use getDefaultMin.
                if (minChildModify instanceof Delete) {
                    minRuntimeValue = oldPoolingTypeRuntime.getDefaultMin();
                } else {
                    minRuntimeValue = minChildModify.getNewValue();
                }

                // The map holds string forms for updateCP, while minRuntimeValue keeps its type
                // for the setMin cast below.
                properties.put("MinPoolSize", minRuntimeValue.toString());
                continue;
            }

            if (childQuery.equals(MAX)) {
                maxChildModify = changes.get(childQuery);
                maxConfigurationChange = composeConfigurationChange(childQuery, oldPoolingTypeConfigurationChange);
                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), maxChildModify);
                }

                if (maxChildModify instanceof Delete) {
                    maxRuntimeValue = oldPoolingTypeRuntime.getDefaultMax();
                } else {
                    maxRuntimeValue = maxChildModify.getNewValue();
                }

                properties.put("MaxPoolSize", maxRuntimeValue.toString());
                continue;
            }

            if (childQuery.equals(STEP)) {
                stepChildModify = changes.get(childQuery);
                stepConfigurationChange = composeConfigurationChange(childQuery, oldPoolingTypeConfigurationChange);
                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), stepChildModify);
                }

                if (stepChildModify instanceof Delete) {
                    stepRuntimeValue = oldPoolingTypeRuntime.getDefaultStep();
                } else {
                    stepRuntimeValue = stepChildModify.getNewValue();
                }

                properties.put("PoolSizeStep", stepRuntimeValue.toString());
                continue;
            }

            if (childQuery.equals(PERIOD)) {
                periodChildModify = changes.get(childQuery);
                periodConfigurationChange = composeConfigurationChange(childQuery, oldPoolingTypeConfigurationChange);
                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), periodChildModify);
                }

                if (periodChildModify instanceof Delete) {
                    periodRuntimeValue = oldPoolingTypeRuntime.getDefaultPeriod();
                } else {
                    periodRuntimeValue = periodChildModify.getNewValue();
                }

                properties.put("PoolPeriod", periodRuntimeValue.toString());
            }
        }

        try {
            // Nothing in the runtime pooling object changes until updateCP returns normally, so a
            // failure leaves the old settings in place.
            jdbcResourceInternal.updateCP(dataSourceId, properties);

            // A key in properties marks a child that was in changes; for example, if only max and
            // period changed, only setMax and setPeriod run, and period must be a Long while the
            // others must be Integer.
            if (properties.get("MinPoolSize") != null) {
                oldPoolingTypeRuntime.setMin((Integer) minRuntimeValue);
                activated(minConfigurationChange, minChildModify);
            }

            if (properties.get("MaxPoolSize") != null) {
                oldPoolingTypeRuntime.setMax((Integer) maxRuntimeValue);
                activated(maxConfigurationChange, maxChildModify);
            }

            if (properties.get("PoolSizeStep") != null) {
                oldPoolingTypeRuntime.setStep((Integer) stepRuntimeValue);
                activated(stepConfigurationChange, stepChildModify);
            }

            if (properties.get("PoolPeriod") != null) {
                oldPoolingTypeRuntime.setPeriod((Long) periodRuntimeValue);
                activated(periodConfigurationChange, periodChildModify);
            }

            if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
            }
        } catch (ConnectionPoolNotCreatedException connectionPoolNotCreatedException) {
            // A pool that does not exist yet is treated as a success: the runtime object is
            // updated and the changes are marked activated, as in the normal path.
            if (properties.get("MinPoolSize") != null) {
                oldPoolingTypeRuntime.setMin((Integer) minRuntimeValue);
                activated(minConfigurationChange, minChildModify);
                //pool not created yet, set min value to CP property
                JDBCModifyHandlerHelper.setProperty(dataSourceId, "MinPoolSize", minRuntimeValue);
            }

            if (properties.get("MaxPoolSize") != null) {
                oldPoolingTypeRuntime.setMax((Integer) maxRuntimeValue);
                activated(maxConfigurationChange, maxChildModify);
                //pool not created yet, set max value to CP property
                JDBCModifyHandlerHelper.setProperty(dataSourceId, "MaxPoolSize", maxRuntimeValue);
            }

            if (properties.get("PoolSizeStep") != null) {
                oldPoolingTypeRuntime.setStep((Integer) stepRuntimeValue);
                activated(stepConfigurationChange, stepChildModify);
                //pool not created yet, set step value to CP property
                JDBCModifyHandlerHelper.setProperty(dataSourceId, "PoolSizeStep", stepRuntimeValue);
            }

            if (properties.get("PoolPeriod") != null) {
                oldPoolingTypeRuntime.setPeriod((Long) periodRuntimeValue);
                activated(periodConfigurationChange, periodChildModify);
                //pool not created yet, set period value to CP property
                JDBCModifyHandlerHelper.setProperty(dataSourceId, "PoolPeriod", periodRuntimeValue);
            }

            if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
            }
        } catch (ConnectionPoolException connectionPoolException) {
            // Any other pool failure leaves the runtime pooling object as it was and reports every
            // change as pending.
            pending(minConfigurationChange, minChildModify);
            pending(maxConfigurationChange, maxChildModify);
            pending(stepConfigurationChange, stepChildModify);
            pending(periodConfigurationChange, periodChildModify);

            if (properties.get("MinPoolSize") != null) {
                pending(minConfigurationChange, minChildModify);
            }

            if (properties.get("MaxPoolSize") != null) {
                pending(maxConfigurationChange, maxChildModify);
            }

            if (properties.get("PoolSizeStep") != null) {
                pending(stepConfigurationChange, stepChildModify);
            }

            if (properties.get("PoolPeriod") != null) {
                pending(periodConfigurationChange, periodChildModify);
            }

            if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, connectionPoolException);
            }
        }

        // Runs after success and after both failure paths, with the "_this_" Modify, which is null
        // when changes has no such key.
        determineConfigurationChangeValues(oldPoolingTypeConfigurationChange, changes.get("_this_"), oldPoolingTypeRuntime);
    }
}
