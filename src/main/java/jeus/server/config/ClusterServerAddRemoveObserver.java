/*
 * Reacts to a change in a cluster's list of server names by diffing the old and new lists. It
 * records one ADD or REMOVE child change per affected server under the given list change. For
 * another server, it only edits the runtime server list. When the current server joins or leaves,
 * it also updates group membership (ClusterService on the admin server, JEUSGroupManagementService
 * elsewhere), redeploys applications and lets JDBCResourceService adjust data sources. A
 * successful step marks the child change activated; a failed join or leave, or removing the
 * current server when the runtime list lacks it, marks it pending.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.List;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JDBCResourceService;
import jeus.server.service.internal.ClusterService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.server.service.internal.ServerDeploymentService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

public class ClusterServerAddRemoveObserver {
    /**
     * Shared by all instances; used only for the add and remove failure messages.
     */
    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    /**
     * Cluster whose server list this instance tracks; every query and the group and data source
     * calls are built from it.
     */
    private String clusterName;

    public ClusterServerAddRemoveObserver(String clusterName) {
        this.clusterName = clusterName;
    }

    //-----------------------------------------------------
    // Configuration Query Methods
    //-----------------------------------------------------

    public String getQuery() {
        // Path to the runtime list of server names in this cluster; add and remove read it fresh
        // on each call and edit that list in place.
        return QueryFactory.getClusterServerList(clusterName);
    }

    private String getServerQuery(String serverName) {
        return QueryFactory.getClusterServer(clusterName, serverName);
    }


    //-----------------------------------------------------
    // update Jeus Configuration
    //-----------------------------------------------------

    public void update(Observable observable, ArrayList<String> oldValue, ArrayList<String> newValue, ConfigurationChange serverListChange) {
        // Removals run before additions, e.g. old [a, b] and new [b, c] remove a first and then
        // add c.
        List<String> removedIds = getRemainder(oldValue, newValue);
        for (String id : removedIds) {
            remove(observable, id, serverListChange);
        }

        List<String> addedIds = getRemainder(newValue, oldValue);
        for (String id : addedIds) {
            add(observable, id, serverListChange);
        }
    }

    /**
     * Returns the items of base that are absent from exclusion, e.g. [a, b, c] minus [b] gives [a,
     * c]; a null base gives an empty list, and a null exclusion returns base itself rather than a
     * copy.
     */
    private List<String> getRemainder(ArrayList<String> base, ArrayList<String> exclusion) {
        if (base == null) {
            return new ArrayList<String>();
        } else if (exclusion == null) {
            return base;
        }
        ArrayList<String> results = new ArrayList<String>(base);
        results.removeAll(exclusion);
        return results;
    }

    void add(Observable observable, String id, ConfigurationChange serverListChange) {
        // The child change is attached before the outcome is known, so it is recorded whether it
        // ends activated or pending.
        ConfigurationChange aServerChange = new ConfigurationChange(getServerQuery(id), ConfigurationChange.ACTION.ADD);
        serverListChange.addChildChange(aServerChange);

        List<String> runtimeServerNameList = (List) Utils.read(observable.getRootObject(), getQuery());
        // A missing runtime list counts as not containing the server.
        boolean runtimeHasThis = (runtimeServerNameList != null) && (runtimeServerNameList.contains(id));

        String myServer = JeusEnvironment.getCurrentServerName();
        // Only the current server's own entry triggers group membership, deployment and data
        // source work; other ids are just list edits.
        boolean myServerInThis = myServer.equals(id);

        // ClusterService
        if (runtimeHasThis) {
            // Already in the runtime list, so the list is not edited; the current server still
            // gets its data sources processed.
            if (myServerInThis) {
                aServerChange.setActivated(null, id, id);
                JDBCResourceService.getInstance().processDataSourcesOnAddServerToCluster(clusterName);
            } else {
                aServerChange.setActivated(null, id, id);
            }
        } else {
            if (runtimeServerNameList == null) {
                // A cluster without a server list gets one, so the added server is recorded.
                ClusterType runtimeCluster = (ClusterType) Utils.read(observable.getRootObject(), QueryFactory.getCluster(clusterName));
                // Creates an empty servers element and takes its live name list, so the later add
                // lands in the runtime cluster.
                runtimeCluster.setServers(ObjectFactoryHelper.getJeusDDObjectFactory().createClusterServersType());
                runtimeServerNameList = runtimeCluster.getServers().getServerName();
            }
            if (myServerInThis) {
                // The cluster, the current server's gms settings and the domain's group
                // communication info are what both addCluster variants take.
                ClusterType clusterType = (ClusterType) Utils.read(observable.getRootObject(), QueryFactory.getCluster(clusterName));
                GmsType gmsType = (GmsType) Utils.read(observable.getRootObject(), QueryFactory.getServerGms(myServer));
                GroupCommunicationInfoType groupCommunicationInfoType = (GroupCommunicationInfoType) Utils.read(observable.getRootObject(), QueryFactory.getDomainGroupCommunicationInfo());

                // The admin server joins through ClusterService with the cluster name; other
                // servers join through JEUSGroupManagementService.
                if (JeusEnvironment.currentServerContext().isAdminServer()) {
                    if (ClusterService.getInstance().addCluster(clusterType, gmsType, groupCommunicationInfoType, clusterName)) {
                        // The id enters the runtime list only after the join succeeds; on failure
                        // the list is unchanged and the change is pending with a null new value.
                        runtimeServerNameList.add(id);
                        addApplication(id);
                        aServerChange.setActivated(null, id, id);
                        JDBCResourceService.getInstance().processDataSourcesOnAddServerToCluster(clusterName);
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "add", id);
                        }
                        aServerChange.setPending(null, id, null);
                    }
                } else {
                    //cluster add
                    if (JEUSGroupManagementService.getInstance().addCluster(clusterType, gmsType, groupCommunicationInfoType)) {
                        runtimeServerNameList.add(id);
                        addApplication(id);
                        aServerChange.setActivated(null, id, id);
                        JDBCResourceService.getInstance().processDataSourcesOnAddServerToCluster(clusterName);
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "add", id);
                        }
                        aServerChange.setPending(null, id, null);
                    }
                }
            } else {
                // Another server joining needs no local group or deployment work, so it is only
                // added to the runtime list.
                assert (runtimeServerNameList != null);
                runtimeServerNameList.add(id);
                aServerChange.setActivated(null, id, id);
            }
        }
    }

    /**
     * For each deployed application in the domain descriptor, it undeploys apps that listed this
     * server directly or target all, then redeploys those targeting this cluster or all. For
     * example, an app targeting server s1 and cluster c1 is undeployed and then redeployed when s1
     * joins c1. Redeploys run in a second loop, after every undeploy.
     */
    private void addApplication(String id) {

        List<DeployedApplicationType> deployedApplicationTypeList = new ArrayList<DeployedApplicationType>();
        DomainType baseDomainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        if (baseDomainType.isSetDeployedApplications()) {
            deployedApplicationTypeList = baseDomainType.getDeployedApplications().getDeployedApplication();
        }

        if (deployedApplicationTypeList != null) {
            List<ApplicationDeploymentDescription> toDeployAppList = new ArrayList<ApplicationDeploymentDescription>();

            for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                ApplicationDeploymentDescription deploymentDescription = Server.getInstance().getDeploymentDescription(deployedApplicationType);

                // remove from list
                try {
                    // remove runs before the all-target check, so the id is dropped from the app's
                    // server names even when the app targets all.
                    if (deploymentDescription.getServerNames().remove(id) || deploymentDescription.isAllTarget()) {
                        ServerDeploymentService.getInstance().undeploy(deploymentDescription);
                    }

                    if (deploymentDescription.getClusterNames().contains(clusterName) || deploymentDescription.isAllTarget()) {
                        toDeployAppList.add(deploymentDescription);
                    }
                } catch (Exception e) {
                    // ignore.
                }
            }

            for (ApplicationDeploymentDescription deploymentDescription : toDeployAppList) {
                try {
                    ServerDeploymentService.getInstance().deploy(deploymentDescription);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Mirrors add: it records a REMOVE child change and edits the runtime list. For the current
     * server, it also leaves the group, redeploys applications and processes data sources.
     */
    void remove(Observable observable, String id, ConfigurationChange serverListChange) {
        ConfigurationChange aServerChange = new ConfigurationChange(getServerQuery(id), ConfigurationChange.ACTION.REMOVE);
        serverListChange.addChildChange(aServerChange);

        List<String> runtimeServerNameList = (List) Utils.read(observable.getRootObject(), getQuery());
        boolean runtimeHasThis = (runtimeServerNameList != null) && (runtimeServerNameList.contains(id));

        String myServer = JeusEnvironment.getCurrentServerName();
        boolean myServerInThis = myServer.equals(id);

        // ClusterService
        if (!runtimeHasThis) {
            // The current server is not in the runtime list, so there is nothing to leave; the
            // change is logged and left pending.
            if (myServerInThis) {
                if (logger.isLoggable(JeusMessage_Configuration._14_LEVEL)) {
                    logger.log(JeusMessage_Configuration._14_LEVEL, JeusMessage_Configuration._14, id, clusterName);
                }
                aServerChange.setPending(id, null, id);
            } else {
                // Another server that is already absent needs no work, so the change counts as
                // done.
                aServerChange.setActivated(id, null, null);
            }
        } else {
            if (myServerInThis) {
                ClusterType clusterType = (ClusterType) Utils.read(observable.getRootObject(), QueryFactory.getCluster(clusterName));

                if (JeusEnvironment.currentServerContext().isAdminServer()) {
                    // The admin server leaves by cluster name; other servers call the no-argument
                    // removeCluster.
                    if (ClusterService.getInstance().removeCluster(clusterName)) {
                        assert (runtimeServerNameList != null);
                        // The runtime list is edited only after leaving succeeds; on failure it
                        // keeps the id and the change is pending.
                        runtimeServerNameList.remove(id);
                        removeApplication();
                        aServerChange.setActivated(id, null, null);
                        JDBCResourceService.getInstance().processDataSourcesOnRemoveServerFromCluster(clusterName);
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "remove", id);
                        }
                        aServerChange.setPending(id, null, id);
                    }
                } else {
                    if (JEUSGroupManagementService.getInstance().removeCluster()) {
                        assert (runtimeServerNameList != null);
                        runtimeServerNameList.remove(id);
                        removeApplication();
                        aServerChange.setActivated(id, null, null);
                        JDBCResourceService.getInstance().processDataSourcesOnRemoveServerFromCluster(clusterName);
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "remove", id);
                        }
                        aServerChange.setPending(id, null, id);
                    }
                }
            } else {
                // Another server leaving only needs its name taken off the runtime list.
                assert (runtimeServerNameList != null);
                runtimeServerNameList.remove(id);
                aServerChange.setActivated(id, null, null);
            }
        }
    }

    /**
     * Removes this cluster from each application's cluster targets and undeploys apps that had it
     * or that target all. Only all-target apps are then redeployed. For example, an app targeting
     * only this cluster is undeployed and stays undeployed, while an all-target app is undeployed
     * and deployed again.
     */
    private void removeApplication() {

        List<DeployedApplicationType> deployedApplicationTypeList = new ArrayList<DeployedApplicationType>();
        DomainType baseDomainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        if (baseDomainType.isSetDeployedApplications()) {
            deployedApplicationTypeList = baseDomainType.getDeployedApplications().getDeployedApplication();
        }

        if (deployedApplicationTypeList != null) {
            List<ApplicationDeploymentDescription> toDeployAppList = new ArrayList<ApplicationDeploymentDescription>();

            for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                ApplicationDeploymentDescription deploymentDescription = Server.getInstance().getDeploymentDescription(deployedApplicationType);

                // remove from list
                try {
                    // remove runs first, so the cluster name is dropped from the app's cluster
                    // names even for all-target apps.
                    if (deploymentDescription.getClusterNames().remove(clusterName) || deploymentDescription.isAllTarget()) {
                        ServerDeploymentService.getInstance().undeploy(deploymentDescription);
                    }

                    if (deploymentDescription.isAllTarget()) {
                        toDeployAppList.add(deploymentDescription);
                    }
                } catch (Exception e) {
                    // ignore.
                }
            }

            // Redeploys run only after every undeploy, and a failure in one is ignored so the rest
            // still run.
            for (ApplicationDeploymentDescription deploymentDescription : toDeployAppList) {
                try {
                    ServerDeploymentService.getInstance().deploy(deploymentDescription);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
