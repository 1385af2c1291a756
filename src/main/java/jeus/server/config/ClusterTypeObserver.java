/*
 * Applies live edits to one cluster's configuration. update diffs the old and new ClusterType over
 * the cluster sub-queries and skips adding or deleting the whole cluster. Otherwise it reads the
 * current cluster object from the observable's root and hangs a server-postfixed change node under
 * the root change. Each changed sub-query then gets its own child node. The MEJB and class FTP
 * flags start or stop a server facility, the server list goes to ClusterServerAddRemoveObserver,
 * and group communication info is split further. jmsResource is marked activated, and anything
 * else is recorded as pending.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.Map;

import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.ClassFTPService;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

public class ClusterTypeObserver extends AbstractModifyObserver implements Observer<ClusterType> {
    private String clusterName;
    /**
     * Created once per observer for the same cluster and reused for every server-list edit this
     * observer sees.
     */
    private ClusterServerAddRemoveObserver serverlistObserver;

    public ClusterTypeObserver(String clusterName) {
        this.clusterName = clusterName;

        // queries is inherited and lists the cluster sub-queries that update diffs and walks, in
        // that order.
        queries = QueryFactory.CLUSTER_SUBS;
        serverlistObserver = new ClusterServerAddRemoveObserver(clusterName);
    }

    @Override
    public String getQuery() {
        return QueryFactory.getCluster(clusterName);
    }

    @Override
    protected ConfigurationChange getObserverConfigurationChange(Observable observable, Object oldValue, Object newValue, Object resultJaxb) {
        ConfigurationChange rootChange = observable.getChange();

        // The three-argument constructor ignores the boolean and builds the query as cluster query
        // + "#" + serverName, so each server's node is distinct in the tree.
        ConfigurationChange observerChange = new ConfigurationChange(getQuery(), serverName, true);
        observerChange.setValues(oldValue, newValue, resultJaxb);
        rootChange.addChildChange(observerChange);

        return observerChange;
    }

    @Override
    public void update(Observable observable, ClusterType oldValue, ClusterType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, queries);

        Modify rootChange = changes.get(Constants.THIS);
        // Adding or removing the cluster as a whole is not applied here; returning early means no
        // change node is attached to the root change.
        if (rootChange instanceof Add || rootChange instanceof Delete) {
            return;
        }

        // resultJaxb is the runtime cluster object; its setters are called only after an action
        // succeeds, so it keeps reflecting what is actually in effect.
        ClusterType resultJaxb = (ClusterType) Utils.read(observable.getRootObject(),getQuery());
        ConfigurationChange clusterChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        // Walking getQueries instead of the map keys fixes the processing order, and sub-queries
        // that did not change have no entry and are skipped.
        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify == null) {
                continue;
            }

            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify);
            }

            ConfigurationChange childChange = getObserverChildConfigurationChange(clusterChange, query);

            Server serverInstance = Server.getInstance();

            if (query.equals("useMEJB")) {
                Object newBool = modify.getNewValue();
                boolean newUseMEJB = false;
                // A null new value means the edit leaves the flag unset, so the schema default
                // from resultJaxb decides whether MEJB should run.
                if (newBool == null) {
                    newUseMEJB = resultJaxb.getDefaultUseMEJB();
                } else {
                    newUseMEJB = (Boolean) newBool;
                }

                if (newUseMEJB) {
                    // setUseMEJB(true) runs only after startupMEJB returns; if startup throws, the
                    // runtime object keeps its old value and the change is recorded as pending
                    // instead of activated.
                    try {
                        serverInstance.startupMEJB();
                        resultJaxb.setUseMEJB(true);
                        activate(modify, childChange);
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "Deploying the MEJB failed. Unable to enable useMEJB.", e);
                        }
                        pending(modify, childChange);
                    }
                } else {
                    try {
                        serverInstance.shutdownMEJB();
                        resultJaxb.setUseMEJB(false);
                        activate(modify, childChange);
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "Undeploying the MEJB failed. Unable to disable useMEJB.", e);
                        }
                        pending(modify, childChange);
                    }
                }
            } else if (query.equals("classFtp")) {

                Object newBool = modify.getNewValue();
                boolean newClassFtp = false;
                if (newBool == null) {
                    newClassFtp = resultJaxb.getDefaultClassFtp();
                } else {
                    newClassFtp = (Boolean) newBool;
                }

                // Same pattern as MEJB, except that only JeusServerException is caught here; any
                // other exception from starting or stopping the service leaves update.
                if (newClassFtp) {
                    try {
                        serverInstance.startJeusService(ClassFTPService.class.getName());
                        resultJaxb.setClassFtp(true);
                        activate(modify, childChange);
                    } catch (JeusServerException e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "Starting the class ftp service failed.", e);
                        }
                        pending(modify, childChange);
                    }
                } else {
                    try {
                        serverInstance.stopJeusLifeCycleService(ClassFTPService.class.getName());
                        resultJaxb.setClassFtp(false);
                        activate(modify, childChange);
                    } catch (JeusServerException e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "Stopping the class ftp service failed.", e);
                        }
                        pending(modify, childChange);
                    }
                }
            } else if (query.equals("servers.serverName")) {
                // The old and new values of this sub-query are cast unchecked to lists of server
                // names; the add/remove observer records its results under childChange.
                serverlistObserver.update(observable, (ArrayList<String>) modify.getOldValue(), (ArrayList<String>) modify.getNewValue(), childChange);
            } else if (query.equals("groupCommunicationInfo")) {
                processGroupCommunicationInfo(observable, resultJaxb, modify, childChange);
            } else if (query.equals("jmsResource")) {
            	// jmsResource needs no runtime action in this observer and is marked activated
            	// directly.
            	activate(modify, childChange);
			} else {
                // Any other changed sub-query cannot be applied live, so it is logged and left
                // pending.
                if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                    logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
                }
                pending(modify, childChange);
            }
        }
    }

    /**
     * Diffs the old and new group communication info over its own sub-queries. Only
     * virtualMulticastServerList is written into resultJaxb and activated. Every other changed
     * field gets a pending node whose result value is the old value, showing that the runtime did
     * not change.
     */
    private void processGroupCommunicationInfo(Observable observable, ClusterType resultJaxb,
                                               Modify parentModify, ConfigurationChange childChange) {
        Map<String, Modify> subChanges = trackingChanges(parentModify.getOldValue(), parentModify.getNewValue(), QueryFactory.GROUP_COMMUNICATION_INFO_SUBS);
        for (String subQuery : QueryFactory.GROUP_COMMUNICATION_INFO_SUBS) {
            Modify sub = subChanges.get(subQuery);
            if (sub == null) {
                continue;
            }

            ConfigurationChange subChange = getObserverChildConfigurationChange(childChange, sub.getQuery());

            if (subQuery.equals("virtualMulticastServerList")) {
                GroupCommunicationInfoType group = resultJaxb.getGroupCommunicationInfo();
                // The cluster may have no group communication element yet, so one is created and
                // attached before the setter has a target.
                if (group == null) {
                    group = objectFactory.createGroupCommunicationInfoType();
                    resultJaxb.setGroupCommunicationInfo(group);
                }

                group.setVirtualMulticastServerList((String) sub.getNewValue());
                // Result value equals the edited value because the new list was written into the
                // runtime object just above.
                subChange.setActivated(sub.getOldValue(), sub.getNewValue(), sub.getNewValue());
            } else {
                subChange.setPending(sub.getOldValue(), sub.getNewValue(), sub.getOldValue());
            }
        }
    }
}
