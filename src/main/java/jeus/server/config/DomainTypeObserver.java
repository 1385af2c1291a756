/*
 * Applies a live change to the domain-level configuration. It compares the old and new DomainType
 * over the DOMAIN_SUBS queries and records, for each changed query, whether the change took effect
 * at runtime (activated) or must wait (pending). update first computes the changes, then reads the
 * current domain object from the observable's root, and then finds or creates the domain
 * ConfigurationChange before walking the queries in order. Application repositories go to
 * ApplicationRepositoryModifyHandler. The webadmin and JSON command switches go through a proxy to
 * the web container service MBean. Group communication settings are compared one level deeper in
 * processGroupCommunicationInfo.
 */
package jeus.server.config;

import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.Server;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.admin.WebContainerServiceMBean;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

public class DomainTypeObserver extends AbstractModifyObserver implements Observer<DomainType> {
    private static final String WEBADMIN_CONTEXT_PATH = "/webadmin";
    private static final String JSON_COMMAND_CONTEXT_PATH = "/jsonCommand";

    public DomainTypeObserver() {
        // The empty query makes getQuery and the child-change lookup in update address the domain
        // root object itself rather than a sub-element.
        this.query = "";
        // The order of DOMAIN_SUBS is the order in which update handles the changed properties and
        // adds their child changes.
        this.queries = QueryFactory.DOMAIN_SUBS;
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public void update(Observable observable, DomainType oldValue, DomainType newValue) {
        // Maps each changed query to its Modify; a query with no entry is skipped by the loop
        // below.
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        // resultJaxb is the live domain object inside the observable's root;
        // processGroupCommunicationInfo writes the new multicast server list into it.
        DomainType resultJaxb = (DomainType) Utils.read(observable.getRootObject(), getQuery());
        // observer configuration change
        ConfigurationChange rootChange = observable.getChange();
        // Reuses a domain change that another step already attached to the root, so both write
        // under one parent; only when none exists is a new one built from the old, new and result
        // values.
        ConfigurationChange domainChange = rootChange.getChildChange(this.query);
        if (domainChange == null) {
            domainChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);
        }

        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify != null) {

                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401,
                            getClass().getSimpleName(), modify);
                }

                ConfigurationChange childChange = getObserverChildConfigurationChange(domainChange, query);

                // A description change needs no runtime action, so it is recorded as activated
                // straight away.
                if (query.equals("description")) {
                    // description is not an active property, it is used only
                    // for reference
                    childChange.setActivated();

                } else if (query.equals("applicationRepositories")) {
                    ApplicationRepositoryModifyHandler appRepositoryObserver =
                            new ApplicationRepositoryModifyHandler(childChange);
                    // Either side may lack the repositories element, and null is then passed for
                    // that side's list. The child change is marked activated once the handler
                    // returns, whatever the handler recorded for individual repositories.
                    if (oldValue.getApplicationRepositories() == null) {
                        appRepositoryObserver.update(observable, null,
                                newValue.getApplicationRepositories().getApplicationRepository());
                    } else if (newValue.getApplicationRepositories() == null) {
                        appRepositoryObserver.update(observable,
                                oldValue.getApplicationRepositories().getApplicationRepository(), null);
                    } else {
                        appRepositoryObserver.update(observable,
                                oldValue.getApplicationRepositories().getApplicationRepository(),
                                newValue.getApplicationRepositories().getApplicationRepository());
                    }

                    childChange.setActivated();

                } else if (query.equals("enableWebadmin")) {

                    // A null flag means it was not set explicitly, so the schema default decides.
                    // The Boolean is unboxed below, so it must not stay null.
                    Boolean enableWebadmin = newValue.getEnableWebadmin();
                    if( enableWebadmin == null )
                        enableWebadmin = newValue.getDefaultEnableWebadmin();

                    try {

                        // The web container service is reached through the local MBean server, not
                        // a remote connection.
                        MBeanServerConnection mbeanServerConnection = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();
                        ObjectName objectName = null;
                        try {
                            // A failed lookup is logged here and leaves the change pending. A
                            // failure from the proxy calls that follow is caught by the outer
                            // catch, which marks the change pending.
                            objectName = queryWebContainerService(mbeanServerConnection);
                        } catch (JeusManagementException e) {
                            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                        "Looking up the web container service failed.", e);
                            }
                            childChange.setPending();
                            // continue moves on to the next query without reaching setActivated,
                            // so this change stays pending.
                            continue;
                        }
                        // Builds a typed proxy over the found ObjectName; false tells JMX that the
                        // proxy need not implement NotificationBroadcaster.
                        WebContainerServiceMBean webContainerServiceMBean =
                                MBeanServerInvocationHandler.newProxyInstance(mbeanServerConnection, objectName,
                                        WebContainerServiceMBean.class, false);

                        // Enabling both registers the admin web context and starts WebAdmin on the
                        // server. Disabling only removes the context.
                        if (enableWebadmin) {
                            webContainerServiceMBean.enableAdminPurposeWebContext(WEBADMIN_CONTEXT_PATH);
                            Server.getInstance().startupWebAdmin();
                        } else {
                            webContainerServiceMBean.disableAdminPurposeWebContext(WEBADMIN_CONTEXT_PATH);
                        }
                        childChange.setActivated();
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                    "Shutting down WebAdmin failed because it is running.", e);
                        }
                        // Any exception from the proxy calls or from the WebAdmin startup leaves
                        // the change pending, with the new value still stored in the
                        // configuration.
                        childChange.setPending();
                    }

                } else if (query.equals("enableJsonCommand")) {

                    // Same steps as for webadmin, applied to the JSON command context path and the
                    // JSON command startup.
                    Boolean enableJsonCommand = newValue.getEnableJsonCommand();
                    if( enableJsonCommand == null )
                        enableJsonCommand = newValue.getDefaultEnableJsonCommand();

                    try {

                        MBeanServerConnection mbeanServerConnection = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();
                        ObjectName objectName = null;
                        try {
                            objectName = queryWebContainerService(mbeanServerConnection);
                        } catch (JeusManagementException e) {
                            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                        "Looking up the web container service failed.", e);
                            }
                            childChange.setPending();
                            continue;
                        }
                        WebContainerServiceMBean webContainerServiceMBean =
                                MBeanServerInvocationHandler.newProxyInstance(mbeanServerConnection, objectName,
                                        WebContainerServiceMBean.class, false);

                        if (enableJsonCommand) {
                            webContainerServiceMBean.enableAdminPurposeWebContext(JSON_COMMAND_CONTEXT_PATH);
                            Server.getInstance().startupJsonCommand();
                        } else {
                            webContainerServiceMBean.disableAdminPurposeWebContext(JSON_COMMAND_CONTEXT_PATH);
                        }
                        childChange.setActivated();
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                    "Shutting down WebAdmin failed because it is running.", e);
                        }
                        childChange.setPending();
                    }
                } else if (query.equals("groupCommunicationInfo")) {
                    // modify carries the old and new group communication sub-objects, which are
                    // compared property by property.
                    processGroupCommunicationInfo(observable, resultJaxb, modify, childChange);
                } else {

                    // Every other query in DOMAIN_SUBS has no runtime handler here, so it is
                    // logged and left pending.
                    if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                        logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                "This is not a dynamic configuration.");
                    }
                    childChange.setPending();
                }
            }
        }
    }

    /**
     * Compares the old and new group communication values held in parentModify over
     * GROUP_COMMUNICATION_INFO_SUBS. Each changed sub-property gets its own change under
     * childChange. Only virtualMulticastServerList is applied, by writing it into the live
     * configuration; every other changed sub-property is recorded as pending with its old and new
     * values.
     */
    private void processGroupCommunicationInfo(Observable observable, DomainType resultJaxb, Modify parentModify,
            ConfigurationChange childChange) {
        Map<String, Modify> subChanges =
                trackingChanges(parentModify.getOldValue(), parentModify.getNewValue(),
                        QueryFactory.GROUP_COMMUNICATION_INFO_SUBS);
        for (String subQuery : QueryFactory.GROUP_COMMUNICATION_INFO_SUBS) {
            Modify sub = subChanges.get(subQuery);
            if (sub != null) {
                ConfigurationChange subChange = getObserverChildConfigurationChange(childChange, sub.getQuery());
                if (subQuery.equals("virtualMulticastServerList")) {
                    GroupCommunicationInfoType group =
                            (GroupCommunicationInfoType) Utils.read(observable.getRootObject(), QueryFactory
                                    .getDomainGroupCommunicationInfo());
                    // The domain may have no group communication element yet; one is created and
                    // attached to resultJaxb so that the new server list has somewhere to be
                    // stored.
                    if (group == null) {
                        group = objectFactory.createGroupCommunicationInfoType();
                        resultJaxb.setGroupCommunicationInfo(group);
                    }
                    group.setVirtualMulticastServerList((String) sub.getNewValue());
                    // Records the old value and passes the new value for both of the remaining
                    // value arguments.
                    subChange.setActivated(sub.getOldValue(), sub.getNewValue(), sub.getNewValue());
                } else {
                    subChange.setPending(sub.getOldValue(), sub.getNewValue(), sub.getNewValue());
                }
            }
        }
    }

    /**
     * Finds the web container service by the key pairs j2eeType=JeusService and
     * jeusType=WebContainerService. A failed query surfaces as JeusManagementException, which
     * update turns into a pending change.
     */
    private ObjectName queryWebContainerService(MBeanServerConnection mbeanServerConnection)
            throws JeusManagementException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("j2eeType", "JeusService");
        table.put("jeusType", "WebContainerService");
        return JMXUtility.queryObjectNameWithTable(mbeanServerConnection, table);
    }
}
