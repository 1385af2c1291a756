/*
 * Shared steps for JDBC configuration handlers. composeConfigurationChange hangs a new
 * ConfigurationChange under a parent using the handler's query. pending, activated and
 * determineConfigurationChangeValues then fill in its old, new and result values.
 * getJDBCResourceServiceMBean reaches the running JDBC resource service over JMX. The constructor
 * sets only dataSourceId, so a subclass must assign query, and queries if it uses them, before
 * composing changes or answering getQuery.
 */
package jeus.server.config;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.jdbc.management.JDBCResourceInternalMBean;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.JeusEnvironment;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.util.logging.JeusLogger;

/**
 * AbstractJDBCModifyHandler is an abstract class that provides utility methods for JDBC configuration change handlers.
 * 
 */
public abstract class AbstractJDBCModifyHandler implements ModifyHandler {
    protected String dataSourceId;
    /**
     * Not assigned here. composeConfigurationChange builds every change from it, so it must be set
     * first or each change receives a null query.
     */
    protected String query;
    protected String[] queries;

    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    public AbstractJDBCModifyHandler(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Creates a new ConfigurationChange for the given query and adds it as a child of the parentConfigurationChange.
     * 
     * @param childQuery relative query below this handler's query, may be null or empty
     * @param parentConfigurationChange ConfigurationChange existing in the ConfigurationChange tree
     * @return new ConfigurationChange
     */
    protected ConfigurationChange composeConfigurationChange(String childQuery,
            ConfigurationChange parentConfigurationChange) {

        ConfigurationChange configurationChange;
        // A null or empty child query gives a change for the handler's own query; otherwise the
        // child path goes to the two-argument constructor along with it.
        if (childQuery == null || childQuery.isEmpty()) {
            configurationChange = new ConfigurationChange(query);
        } else {
            configurationChange = new ConfigurationChange(query, childQuery);
        }

        // Attached before any values are set; the caller finishes the returned change with
        // pending, activated or determineConfigurationChangeValues.
        parentConfigurationChange.addChildChange(configurationChange);

        return configurationChange;
    }

    protected void pending(ConfigurationChange configurationChange, Modify modify) {
        // The result value stays at the old value because the change has not taken effect;
        // activated below passes the new value as the result instead.
        configurationChange.setValues(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
        configurationChange.setPending();
    }

    protected void activated(ConfigurationChange configurationChange, Modify modify) {
        configurationChange.setValues(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
        configurationChange.setActivated();
    }

    protected void determineConfigurationChangeValues(ConfigurationChange configurationChange, Modify modify,
            Object resultJAXB) {
        // The caller supplies the actual result, for cases that are neither plainly the old nor
        // the new value.
        configurationChange.setValues(modify.getOldValue(), modify.getNewValue(), resultJAXB);
    }

    protected JDBCResourceInternalMBean getJDBCResourceServiceMBean() throws JeusManagementException {
        // Finds the JDBC resource internal MBean registered for the current server on the local
        // MBean server and wraps it in a new proxy on every call; false makes the proxy a plain,
        // non-broadcasting one.
        MBeanServerConnection mBeanServerConnection = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();

        ObjectName jdbcResourceServiceInternalMBeanObjectName = JMXUtility.queryJDBCResourceInternal(
                mBeanServerConnection, JeusEnvironment.getCurrentServerName());

        return MBeanServerInvocationHandler.newProxyInstance(mBeanServerConnection,
                jdbcResourceServiceInternalMBeanObjectName, JDBCResourceInternalMBean.class, false);
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String[] getQueries() {
        return queries;
    }
}
