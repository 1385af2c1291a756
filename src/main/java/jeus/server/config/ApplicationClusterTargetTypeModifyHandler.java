/*
 * Keeps the domain configuration and the running deployment in step when the cluster targets of
 * one deployed application are added, removed or modified. Each callback first finds or creates a
 * list-level ConfigurationChange under the observable's root change, then records one per-target
 * change beneath it. Additions and removals are applied at once to the targets element read from
 * the observable's root object and are marked activated. A removal also undeploys the application
 * from that cluster and prunes deployment entries left empty, while a modification is only
 * recorded as pending.
 */
package jeus.server.config;

import jeus.server.config.observer.ListModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ApplicationTargetsType;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DeployedApplicationsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerTargetType;

public class ApplicationClusterTargetTypeModifyHandler implements ListModifyHandler<ServerTargetType> {
    /**
     * Every query this handler builds is scoped to this application.
     */
    private String applicationId;

    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    public ApplicationClusterTargetTypeModifyHandler(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getQuery() {
        // The true argument selects the cluster target list; the server-target handler passes
        // false for the same application.
        return QueryFactory.getTargetsOfDeployedApplication(applicationId, true);
    }

    @Override
    public String getId() {
        // Names name as the identifying property; the id argument then serves as the target name
        // in the per-target queries below.
        return "name";
    }

    @Override
    public void add(Observable observable, String id, ServerTargetType target) {
        if (logger.isLoggable(JeusMessage_Configuration._403_LEVEL)) {
            logger.log(JeusMessage_Configuration._403_LEVEL, JeusMessage_Configuration._403,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange clusterTargetListChange = rootChange.getChildChange(getQuery());
        // Reusing an existing list change keeps several target edits from one update under a
        // single parent instead of adding duplicates.
        if (clusterTargetListChange == null) {
            clusterTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(clusterTargetListChange);
        }

        // The targets element is reached by appending targets to the deployed application's query,
        // and the new target joins its cluster list so the result mirrors the edit.
        ApplicationTargetsType resultJaxb = (ApplicationTargetsType) Utils.read(observable.getRootObject(),
                QueryFactory.getDeployedApplication(applicationId) + "." + "targets");
        resultJaxb.getCluster().add(target);
        ConfigurationChange clusterTargetChange = ConfigurationChange.getActivatedConfigurationChange(
                QueryFactory.getClusterTargetOfDeployedApplication(applicationId, id));
        // The change is created already activated; its old value is null and the target is both
        // the new and the result value.
        clusterTargetChange.setAddAction();
        clusterTargetListChange.addChildChange(clusterTargetChange);
        clusterTargetChange.setValues(null, target, target);
    }

    @Override
    public void remove(Observable observable, String id, ServerTargetType target) {
        if (logger.isLoggable(JeusMessage_Configuration._404_LEVEL)) {
            logger.log(JeusMessage_Configuration._404_LEVEL, JeusMessage_Configuration._404,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange clusterTargetListChange = rootChange.getChildChange(getQuery());
        if (clusterTargetListChange == null) {
            clusterTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(clusterTargetListChange);
        }
        // Read before the target is removed, because the whole application entry may have to leave
        // this list.
        DeployedApplicationsType deployedApplicationsType = (DeployedApplicationsType) Utils
                .read(observable.getRootObject(), "deployedApplications");

        ApplicationTargetsType resultJaxb = (ApplicationTargetsType) Utils.read(observable.getRootObject(),
                QueryFactory.getDeployedApplication(applicationId) + "." + "targets");
        resultJaxb.getCluster().remove(target);

        // Undeploys the application from the named cluster, passing true just as getQuery does for
        // the cluster list.
        DomainApplicationManagementService.getInstance().removeApplication(applicationId, target.getName(), true);

        // The entry survives while either list still holds a target. For example, removing the
        // last cluster while one server target remains keeps the entry.
        if (resultJaxb.getCluster().isEmpty() && resultJaxb.getServer().isEmpty()) {
            DeployedApplicationType deployedApplicationType = (DeployedApplicationType) Utils
                    .read(observable.getRootObject(), QueryFactory.getDeployedApplication(applicationId));

            deployedApplicationsType.getDeployedApplication().remove(deployedApplicationType);
        }
        // Once no deployed application is left, the root's deployedApplications element is set to
        // null rather than left empty.
        if (deployedApplicationsType.getDeployedApplication().isEmpty()) {
            DomainType domainType = (DomainType) Utils.read(observable.getRootObject(), "");
            domainType.setDeployedApplications(null);
        }

        ConfigurationChange clusterTargetChange = ConfigurationChange.getActivatedConfigurationChange(
                QueryFactory.getClusterTargetOfDeployedApplication(applicationId, id));
        clusterTargetListChange.addChildChange(clusterTargetChange);
        clusterTargetChange.setRemoveAction();
        // A removal records the target as the old value and null for both the new and the result
        // value.
        clusterTargetChange.setValues(target, null, null);
    }

    @Override
    public void modify(Observable observable, String id, ServerTargetType oldValue, ServerTargetType newValue) {
        if (logger.isLoggable(JeusMessage_Configuration._405_LEVEL)) {
            logger.log(JeusMessage_Configuration._405_LEVEL, JeusMessage_Configuration._405,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange clusterTargetListChange = rootChange.getChildChange(getQuery());
        if (clusterTargetListChange == null) {
            clusterTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(clusterTargetListChange);
        }

        // Built with the plain constructor rather than as activated, because the target's own
        // settings are not applied live; it is set pending with the new value as its result.
        ConfigurationChange clusterTargetChange = new ConfigurationChange(
                QueryFactory.getClusterTargetOfDeployedApplication(applicationId, id));
        clusterTargetListChange.addChildChange(clusterTargetChange);
        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, getQuery(),
                    "This is not a dynamic configuration.");
        }
        clusterTargetChange.setPending();
        clusterTargetChange.setValues(oldValue, newValue, newValue);
    }

}
