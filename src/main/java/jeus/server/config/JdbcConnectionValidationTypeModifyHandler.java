/*
 * Applies runtime edits to one data source's connection-validation settings. applyChanges loads
 * the live JdbcConnectionValidationType and the matching change node, found by walking database,
 * connection pool, then validation. For each changed parameter it works out the new value and
 * pushes it to the connection pool through updateCP. It then writes the value into the runtime
 * object and marks the change activated or pending, depending on how the pool answered. Parameters
 * without a branch are marked pending as not dynamic. The "_this_" entry is skipped in the loop
 * and passed to determineConfigurationChangeValues once every parameter has been handled.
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
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;
import jeus.xml.binding.jeusDD.JdbcConnectionValidationType;

public class JdbcConnectionValidationTypeModifyHandler extends AbstractJDBCModifyHandler {
    /**
     * Parameter names matched against the keys of the parameterChanges map in applyChanges. Each
     * public constant here has its own branch there.
     */
    public static final String CHECK_QUERY = "checkQuery";

    public static final String CHECK_QUERY_TIMEOUT = "checkQueryTimeout";

    public static final String NON_VALIDATION_INTERVAL = "nonValidationInterval";

    public static final String CHECK_QUERY_PERIOD = "checkQueryPeriod";

    public static final String CHECK_QUERY_RETRIAL_COUNT = "checkQueryRetrialCount";

    public static final String DESTROY_POLICY_ON_CHECK_QUERY = "destroyPolicyOnCheckQuery";

    /**
     * Listed in queries but given no branch in applyChanges, so a change to it falls through to
     * the final pending path.
     */
    static final String CHECK_QUERY_CLASS = "checkQueryClass";

    /**
     * Sets the inherited query to this data source's validation element and lists the parameter
     * names the handler covers.
     */
    public JdbcConnectionValidationTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);

        query = QueryFactory.getConnectionValidation(this.dataSourceId);
        queries = new String[] { CHECK_QUERY, CHECK_QUERY_TIMEOUT, NON_VALIDATION_INTERVAL, CHECK_QUERY_PERIOD,
                CHECK_QUERY_RETRIAL_COUNT, DESTROY_POLICY_ON_CHECK_QUERY, CHECK_QUERY_CLASS, };
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> parameterChanges) {
        // Runtime configuration object that every accepted change is written into. It is only
        // updated after the pool accepts the value or turns out not to exist yet.
        JdbcConnectionValidationType jdbcConnectionValidationTypeRuntime = (JdbcConnectionValidationType) Utils
                .read(observable.getRootObject(), query);
        // Walks the change tree database, then connection pool, then this validation element. Each
        // parameter's child change is built under this node.
        ConfigurationChange jdbcConnectionValidationTypeConfigurationChange = observable.getChange()
                .getChildChange(QueryFactory.getDatabase(this.dataSourceId))
                .getChildChange(QueryFactory.getConnectionPool(this.dataSourceId)).getChildChange(query);

        JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();
        // Reused map, cleared on every pass so that each updateCP call carries exactly one
        // property.
        Map<String, Object> properties = new HashMap<String, Object>();

        for (String q : parameterChanges.keySet()) {
            // "_this_" stands for the validation element itself rather than a parameter. It is
            // handled once, after the loop.
            if (q.equals("_this_"))
                continue;

            properties.clear();

            Modify modify = parameterChanges.get(q);
            // Child change for this parameter, which is what activated or pending records the
            // outcome on.
            ConfigurationChange child = composeConfigurationChange(q,
                    jdbcConnectionValidationTypeConfigurationChange);

            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL))
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass()
                        .getSimpleName(), modify);
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL))
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass()
                        .getSimpleName(), modify);

            Object newValue;
            if (q.equals(CHECK_QUERY)) {
                // Deleting the check query sets it to an empty string instead of a default, unlike
                // the other parameters.
                if (modify instanceof Delete)
                    newValue = "";
                else
                    newValue = modify.getNewValue();

                // The pool property keys use capitalised names that differ from the configuration
                // parameter names. Values are always sent as strings.
                properties.put("CheckQuery", newValue.toString());

                try {
                    // The pool is updated first. If it throws, the runtime setter below is
                    // skipped, so the runtime object never records a value the pool rejected.
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    jdbcConnectionValidationTypeRuntime.setCheckQuery((String) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    // The pool has not been created yet, so there is nothing live to change and
                    // the edit still counts as activated. It is caught before
                    // ConnectionPoolException so that this case takes its own path.
                    jdbcConnectionValidationTypeRuntime.setCheckQuery((String) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    // Records the value by data source id through the helper, which happens only
                    // when no pool exists.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "CheckQuery", newValue);
                } catch (ConnectionPoolException e) {
                    // Any other pool failure leaves the runtime object unchanged and marks the
                    // change pending. The exception is logged.
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                // Skips the trailing not-dynamic pending path, as every handled branch does.
                continue;
            } else if (q.equals(CHECK_QUERY_TIMEOUT)) {
                // Deleting the timeout restores the default that the runtime object reports, not
                // an empty value.
                if (modify instanceof Delete)
                    newValue = jdbcConnectionValidationTypeRuntime.getDefaultCheckQueryTimeout();
                else
                    newValue = modify.getNewValue();

                // For example, a new value of 5000L is sent to the pool as "5000" and stored as
                // the Long 5000 below.
                properties.put("CheckQueryTimeout", newValue.toString());

                try {
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    // The cast requires the non-deleted new value to be a Long. toString above
                    // accepts any type, so only this cast enforces it.
                    jdbcConnectionValidationTypeRuntime.setCheckQueryTimeout((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    jdbcConnectionValidationTypeRuntime.setCheckQueryTimeout((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "CheckQueryTimeout", newValue);
                } catch (ConnectionPoolException e) {
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                continue;
            } else if (q.equals(NON_VALIDATION_INTERVAL)) {
                // Same flow as the timeout: Delete falls back to the runtime object's default
                // interval.
                if (modify instanceof Delete)
                    newValue = jdbcConnectionValidationTypeRuntime.getDefaultNonValidationInterval();
                else
                    newValue = modify.getNewValue();

                properties.put("NonValidationInterval", newValue.toString());

                try {
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    // Requires a Long value, as with the timeout.
                    jdbcConnectionValidationTypeRuntime.setNonValidationInterval((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    jdbcConnectionValidationTypeRuntime.setNonValidationInterval((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "NonValidationInterval", newValue);
                } catch (ConnectionPoolException e) {
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                continue;
            } else if (q.equals(CHECK_QUERY_PERIOD)) {
                // Delete restores the default check period. Otherwise the value arrives from the
                // change as given.
                if (modify instanceof Delete)
                    newValue = jdbcConnectionValidationTypeRuntime.getDefaultCheckQueryPeriod();
                else
                    newValue = modify.getNewValue();

                properties.put("CheckQueryPeriod", newValue.toString());

                try {
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    // Requires a Long value.
                    jdbcConnectionValidationTypeRuntime.setCheckQueryPeriod((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    jdbcConnectionValidationTypeRuntime.setCheckQueryPeriod((Long) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "CheckQueryPeriod", newValue);
                } catch (ConnectionPoolException e) {
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                continue;
            } else if (q.equals(CHECK_QUERY_RETRIAL_COUNT)) {
                // Delete restores the default retrial count.
                if (modify instanceof Delete)
                    newValue = jdbcConnectionValidationTypeRuntime.getDefaultCheckQueryRetrialCount();
                else
                    newValue = modify.getNewValue();

                properties.put("CheckQueryRetrialCount", newValue.toString());

                try {
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    // Unlike the Long-valued parameters, the retrial count is cast to Integer, so
                    // the change must carry an Integer.
                    jdbcConnectionValidationTypeRuntime.setCheckQueryRetrialCount((Integer) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    jdbcConnectionValidationTypeRuntime.setCheckQueryRetrialCount((Integer) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "CheckQueryRetrialCount", newValue);
                } catch (ConnectionPoolException e) {
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                continue;
            } else if (q.equals(DESTROY_POLICY_ON_CHECK_QUERY)) {
                // Delete restores the default destroy policy taken from the runtime object.
                if (modify instanceof Delete)
                    newValue = jdbcConnectionValidationTypeRuntime.getDefaultDestroyPolicyOnCheckQuery();
                else
                    newValue = modify.getNewValue();

                // The enum-like policy value reaches the pool as its toString form. The runtime
                // object keeps the typed value.
                properties.put("DestroyPolicyOnCheckQuery", newValue.toString());

                try {
                    jdbcResourceInternal.updateCP(this.dataSourceId, properties);

                    // Cast to DestroyPolicyOnCheckQueryType, so the change must carry that type
                    // rather than a string.
                    jdbcConnectionValidationTypeRuntime
                             .setDestroyPolicyOnCheckQuery((DestroyPolicyOnCheckQueryType) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                } catch (ConnectionPoolNotCreatedException cpe) {
                    jdbcConnectionValidationTypeRuntime
                            .setDestroyPolicyOnCheckQuery((DestroyPolicyOnCheckQueryType) newValue);
                    activated(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL))
                        logger.log(JeusMessage_Configuration._413_LEVEL,
                                JeusMessage_Configuration._413, query);

                    // As in the other branches, the helper only receives the value when no pool
                    // exists yet.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "DestroyPolicyOnCheckQuery", newValue);
                } catch (ConnectionPoolException e) {
                    pending(child, modify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL))
                        logger.log(JeusMessage_Configuration._414_LEVEL,
                                JeusMessage_Configuration._414, query, e);
                }

                continue;
            }

            // Reached only by keys matching no branch, for example checkQueryClass. The change is
            // kept pending and logged as not being a dynamic configuration.
            pending(child, modify);
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL))
                logger.log(JeusMessage_Configuration._400_LEVEL,
                        JeusMessage_Configuration._400, query,
                        "This is not a dynamic configuration.");
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL))
                logger.log(JeusMessage_Configuration._400_LEVEL,
                        JeusMessage_Configuration._400, query,
                        "This is not a dynamic configuration.");
        }

        // Runs once after all parameters. The "_this_" entry is null when the map has no such key.
        determineConfigurationChangeValues(jdbcConnectionValidationTypeConfigurationChange, parameterChanges
                .get("_this_"), jdbcConnectionValidationTypeRuntime);
    }

}
