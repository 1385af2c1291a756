/*
 * Applies cluster additions and removals from a new domain configuration to the running server and
 * records each outcome as a ConfigurationChange under one shared cluster-list change. Both add and
 * remove first check two things: whether the cluster name is already in the runtime cluster list,
 * and whether the current server is one of its members. The admin server then goes through
 * ClusterService, member servers go through JEUSGroupManagementService, and non-member servers
 * only update the runtime tree. Successful paths change the runtime list, tell
 * JDBCResourceService, and undeploy or redeploy affected applications; conflicts and service
 * failures leave the change pending.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JDBCResourceService;
import jeus.server.service.internal.ClusterService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.server.service.internal.ServerDeploymentService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ClusterServersType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;
import jeus.xml.binding.jeusDD.ObjectFactory;

/**
 * List handler for cluster elements, called with the cluster name as id for each cluster added to
 * or removed from the domain configuration.
 */
public class ClusterAddRemoveHandler implements ListHandler<ClusterType> {
    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    @Override
    public String getQuery() {
        return QueryFactory.getClusterList();
    }

    private String getClusterQuery(String clusterName) {
        return QueryFactory.getCluster(clusterName);
    }

    @Override
    public String getId() {
        // The key attribute is the cluster name, which is why runtimeHas compares the id passed to
        // add and remove against ClusterType.getName().
        return "name";
    }

    @Override
    public void add(Observable observable, String id, ClusterType target) {
        ConfigurationChange rootChange = observable.getChange();

        // The list-level change is created only by the first add or remove in a round, so every
        // per-cluster change shares one parent.
        ConfigurationChange clusterListChange = rootChange.getChildChange(getQuery());
        if (clusterListChange == null) {
            clusterListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(clusterListChange);
        }
        ConfigurationChange aClusterChange = new ConfigurationChange(getClusterQuery(id), ConfigurationChange.ACTION.ADD);
        clusterListChange.addChildChange(aClusterChange);

        List<ClusterType> runtimeClusterlist = (List<ClusterType>) Utils.read(observable.getRootObject(), getQuery());

        String myServer = JeusEnvironment.getCurrentServerName();
        ClusterServersType serversInCluster = target.getServers();
        // The server counts as a member only if the servers element and its name list both exist
        // and the list contains this server's exact name.
        boolean myServerInThis = serversInCluster != null && serversInCluster.getServerName() != null && serversInCluster.getServerName().contains(myServer);

        // A cluster with the same name is already running; if this server belongs to it, the new
        // definition cannot be applied live and stays pending, otherwise only data sources are
        // refreshed and the runtime list is left unchanged.
        if (runtimeHas(runtimeClusterlist, id)) {
            if (myServerInThis) {
                if (logger.isLoggable(JeusMessage_Configuration._1_LEVEL)) {
                    logger.log(JeusMessage_Configuration._1_LEVEL, JeusMessage_Configuration._1, id);
                }
                aClusterChange.setPending(null, target, null);
            } else { // cluster already exists at runtime and does not include this server
                aClusterChange.setActivated(null, target, target);
                JDBCResourceService.getInstance().processDataSourcesOnAddCluster(id);
            }
        } else {
            // The server's GMS settings and the domain group communication info are read from the
            // runtime tree and passed to whichever cluster service registers the cluster.
            GmsType gmsType = (GmsType)Utils.read(observable.getRootObject(), QueryFactory.getServerGms(myServer));
            GroupCommunicationInfoType groupCommunicationInfoType = (GroupCommunicationInfoType)Utils.read(observable.getRootObject(), QueryFactory.getDomainGroupCommunicationInfo());
            ClusterType clusterType = (ClusterType) Utils.read(observable.getRootObject(), QueryFactory.getCluster(id));

            if (JeusEnvironment.currentServerContext().isAdminServer()) {
                // The cluster name is passed only when the admin server itself is a member, and
                // null otherwise.
                if (ClusterService.getInstance().addCluster(target, gmsType, groupCommunicationInfoType, myServerInThis ? id : null)) {
                    addCluster(observable, target, runtimeClusterlist);
                    if (myServerInThis) {
                        // After this server joins the cluster, its server-targeted and all-target
                        // applications are undeployed, and all-target ones are deployed again.
                        removeServerApplications(myServer);
                    }
                    aClusterChange.setActivated(null, target, target);
                    // An observer keyed by the cluster name is registered so that later edits to
                    // this cluster reach a handler.
                    observable.add(new ClusterTypeObserver(id));
                    JDBCResourceService.getInstance().processDataSourcesOnAddCluster(id);
                } else {
                    if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                        logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "add", id);
                    }
                    aClusterChange.setPending(null, target, null);
                }
            } else {
                if (myServerInThis) {
                    if (JEUSGroupManagementService.getInstance().addCluster(target, gmsType, groupCommunicationInfoType)) {
                        addCluster(observable, target, runtimeClusterlist);
                        removeServerApplications(myServer);
                        aClusterChange.setActivated(null, target, target);
                        JDBCResourceService.getInstance().processDataSourcesOnAddCluster(id);
                        observable.add(new ClusterTypeObserver(id));
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "add", id);
                        }
                        aClusterChange.setPending(null, target, null);
                    }
                } else {
                    // A non-admin server outside the cluster calls no group service; it only
                    // records the cluster in its runtime view.
                    addCluster(observable, target, runtimeClusterlist);
                    aClusterChange.setActivated(null, target, target);
                    observable.add(new ClusterTypeObserver(id));
                    JDBCResourceService.getInstance().processDataSourcesOnAddCluster(id);
                }
            }
        }
    }

    /**
     * When the runtime domain has no clusters element, an empty one is created and attached, and
     * its live cluster list becomes the one the target is appended to.
     */
    private void addCluster(Observable observable, ClusterType target, List<ClusterType> runtimeClusterlist) {
        if (runtimeClusterlist == null) {
            ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
            DomainType runtimeDomainType = (DomainType) observable.getRootObject();
            ClustersType clustersType = objectFactory.createClustersType();
            runtimeDomainType.setClusters(clustersType);
            runtimeClusterlist = clustersType.getCluster();
        }
        runtimeClusterlist.add(target);
    }

    /**
     * Linear search by name; a null list, meaning the domain has no clusters element, means the
     * cluster is absent.
     */
    private boolean runtimeHas(List<ClusterType> runtimeClusterlist, String clusterName) {
        if (runtimeClusterlist == null) {
            return false;
        }
        for (ClusterType aCluster : runtimeClusterlist) {
            if (aCluster.getName().equals(clusterName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void remove(Observable observable, String id, ClusterType target) {
        ConfigurationChange rootChange = observable.getChange();

        ConfigurationChange clusterListChange = rootChange.getChildChange(getQuery());
        if (clusterListChange == null) {
            clusterListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(clusterListChange);
        }
        ConfigurationChange aClusterChange = new ConfigurationChange(getClusterQuery(id), ConfigurationChange.ACTION.REMOVE);
        clusterListChange.addChildChange(aClusterChange);

        List<ClusterType> runtimeClusterlist = (List<ClusterType>) Utils.read(observable.getRootObject(), getQuery());

        String myServer = JeusEnvironment.getCurrentServerName();
        ClusterServersType serversInCluster = target.getServers();
        boolean myServerInThis = serversInCluster != null && serversInCluster.getServerName() != null && serversInCluster.getServerName().contains(myServer);

        // Removing a cluster the runtime does not know: a member server leaves the change pending,
        // and any other server only refreshes data sources and marks it activated.
        if (!runtimeHas(runtimeClusterlist, id)) {
            if (myServerInThis) {
                if (logger.isLoggable(JeusMessage_Configuration._4_LEVEL)) {
                    logger.log(JeusMessage_Configuration._4_LEVEL, JeusMessage_Configuration._4, id);
                }
                aClusterChange.setPending(target, null, target);
            } else {
                JDBCResourceService.getInstance().processDataSourcesOnRemoveCluster(id);
                aClusterChange.setActivated(target, null, null);
            }
        } else {
            if (JeusEnvironment.currentServerContext().isAdminServer()) {
                // The admin server deregisters the cluster first; only on success are data
                // sources, cluster-targeted applications and the runtime list updated.
                if (ClusterService.getInstance().removeCluster(id)) {
                    JDBCResourceService.getInstance().processDataSourcesOnRemoveCluster(id);
                    removeClusterApplications(id);
                    removeCluster(observable, target, runtimeClusterlist);
                    aClusterChange.setActivated(target, null, null);
                } else {
                    if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                        logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "remove", id);
                    }
                    aClusterChange.setPending(target, null, target);
                }
            } else {
                if (myServerInThis) {
                    // A member server leaves its group without naming the cluster, since it can
                    // only be in the one it belongs to.
                    if (JEUSGroupManagementService.getInstance().removeCluster()) {
                        JDBCResourceService.getInstance().processDataSourcesOnRemoveCluster(id);
                        removeClusterApplications(id);
                        removeCluster(observable, target, runtimeClusterlist);
                        aClusterChange.setActivated(target, null, null);
                    } else {
                        if (logger.isLoggable(JeusMessage_Configuration._9_LEVEL)) {
                            logger.log(JeusMessage_Configuration._9_LEVEL, JeusMessage_Configuration._9, "remove", id);
                        }
                        aClusterChange.setPending(target, null, target);
                    }
                } else {
                    JDBCResourceService.getInstance().processDataSourcesOnRemoveCluster(id);
                    removeCluster(observable, target, runtimeClusterlist);
                    aClusterChange.setActivated(target, null, null);
                }
            }

            // Reached whenever the cluster was in the runtime list, even when the change stayed
            // pending, so observers for this cluster query are dropped in every case.
            observable.remove(getClusterQuery(id));
        }

    }

    /**
     * Removal matches the target by equals; when the last cluster goes, the clusters element is
     * unset, which addCluster later recreates on demand.
     */
    private void removeCluster(Observable observable, ClusterType target, List<ClusterType> runtimeClusterlist) {
        runtimeClusterlist.remove(target);
        if (runtimeClusterlist.size() == 0) {
            DomainType domainType = (DomainType) observable.getRootObject();
            domainType.setClusters(null);
        }
    }

    /**
     * Walks the deployed applications of the base domain descriptor, drops this server from each
     * one's server targets, undeploys those that targeted it or target all, then redeploys the
     * all-target ones in a second pass.
     */
    private void removeServerApplications(String id) {
        List<DeployedApplicationType> deployedApplicationTypeList = new ArrayList<DeployedApplicationType>();
        DomainType baseDomainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        if (baseDomainType.isSetDeployedApplications()) {
            deployedApplicationTypeList = baseDomainType.getDeployedApplications().getDeployedApplication();
        }

        if (deployedApplicationTypeList != null) {
            List<ApplicationDeploymentDescription> toDeployAppList = new ArrayList<ApplicationDeploymentDescription>();
            for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                ApplicationDeploymentDescription deploymentDescription = Server.getInstance().getDeploymentDescription(deployedApplicationType);
                try {
                    // remove runs before isAllTarget, so the server name is dropped even from an
                    // all-target application; either true result triggers an undeploy.
                    if (deploymentDescription.getServerNames().remove(id) || deploymentDescription.isAllTarget()) {
                        ServerDeploymentService.getInstance().undeploy(deploymentDescription);
                    }

                    if (deploymentDescription.isAllTarget()) {
                        toDeployAppList.add(deploymentDescription);
                    }
                } catch (Exception e) {

                }
            }

            // Redeploying only after every undeploy has finished means each all-target application
            // is deployed once against the new topology; a failure is logged and the rest
            // continue.
            for (ApplicationDeploymentDescription deploymentDescription : toDeployAppList) {
                try {
                    ServerDeploymentService.getInstance().deploy(deploymentDescription);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to deploy an all-target application again after cluster change", e);
                }
            }
        }
    }

    /**
     * Same two-pass undeploy and redeploy as removeServerApplications, but it drops the cluster
     * name from each application's cluster targets, and it runs when a cluster is removed.
     */
    private void removeClusterApplications(String id) {
        List<DeployedApplicationType> deployedApplicationTypeList = new ArrayList<DeployedApplicationType>();
        DomainType baseDomainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        if (baseDomainType.isSetDeployedApplications()) {
            deployedApplicationTypeList = baseDomainType.getDeployedApplications().getDeployedApplication();
        }

        if (deployedApplicationTypeList != null) {
            List<ApplicationDeploymentDescription> toDeployAppList = new ArrayList<ApplicationDeploymentDescription>();
            for (DeployedApplicationType deployedApplicationType : deployedApplicationTypeList) {
                ApplicationDeploymentDescription deploymentDescription = Server.getInstance().getDeploymentDescription(deployedApplicationType);
                try {
                    // For example, an application targeting clusters c1 and c2 loses c1 and is
                    // undeployed; one targeting only c2 is left untouched by the removal of c1.
                    if (deploymentDescription.getClusterNames().remove(id) || deploymentDescription.isAllTarget()) {
                        ServerDeploymentService.getInstance().undeploy(deploymentDescription);
                    }

                    if (deploymentDescription.isAllTarget()) {
                        toDeployAppList.add(deploymentDescription);
                    }
                } catch (Exception e) {

                }
            }

            for (ApplicationDeploymentDescription deploymentDescription : toDeployAppList) {
                try {
                    ServerDeploymentService.getInstance().deploy(deploymentDescription);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to deploy an all-target application again after cluster change", e);
                }
            }
        }
    }
}
