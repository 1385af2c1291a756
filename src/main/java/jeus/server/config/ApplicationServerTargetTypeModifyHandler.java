/*
 * Does for the server targets of one deployed application what the cluster-target handler does for
 * clusters. Each add, remove or modify callback reuses or creates a list-level ConfigurationChange
 * under the observable's root change and hangs one per-target change from it. Additions and
 * removals update the server list of the targets element in the observable's root object and are
 * recorded as activated. A removal also undeploys the application from the named server and drops
 * deployment entries left empty, while a modification is only logged and recorded as pending.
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

public class ApplicationServerTargetTypeModifyHandler implements ListModifyHandler<ServerTargetType> {
    /**
     * Scopes every query this handler builds to one application.
     */
    private String applicationId;

    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    public ApplicationServerTargetTypeModifyHandler(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getQuery() {
        // false selects the server target list of the application rather than the cluster list.
        return QueryFactory.getTargetsOfDeployedApplication(applicationId, false);
    }

    @Override
    public String getId() {
        // Names name as the identifying property; the id argument then serves as the server name
        // in the per-target queries.
        return "name";
    }

    @Override
    public void add(Observable observable, String id, ServerTargetType target) {
        if (logger.isLoggable(JeusMessage_Configuration._403_LEVEL)) {
            logger.log(JeusMessage_Configuration._403_LEVEL, JeusMessage_Configuration._403,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange serverTargetListChange = rootChange.getChildChange(getQuery());
        // Without this lookup, each target edit in one update would add its own list-level change
        // to the root.
        if (serverTargetListChange == null) {
            serverTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(serverTargetListChange);
        }

        // The new server target is appended to the result's server list so the stored
        // configuration matches the edit.
        ApplicationTargetsType resultJaxb = (ApplicationTargetsType) Utils.read(observable.getRootObject(),
                QueryFactory.getDeployedApplication(applicationId) + "." + "targets");
        resultJaxb.getServer().add(target);
        // Activated on creation and given the add action, with null as the old value and the
        // target as both the new and the result value.
        ConfigurationChange serverTargetChange = ConfigurationChange.getActivatedConfigurationChange(
                QueryFactory.getServerTargetOfDeployedApplication(applicationId, id));
        serverTargetListChange.addChildChange(serverTargetChange);
        serverTargetChange.setAddAction();
        serverTargetChange.setValues(null, target, target);
    }

    @Override
    public void remove(Observable observable, String id, ServerTargetType target) {
        if (logger.isLoggable(JeusMessage_Configuration._404_LEVEL)) {
            logger.log(JeusMessage_Configuration._404_LEVEL, JeusMessage_Configuration._404,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange serverTargetListChange = rootChange.getChildChange(getQuery());
        if (serverTargetListChange == null) {
            serverTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(serverTargetListChange);
        }
        // Fetched first so the application entry can be taken out of this list if its last target
        // goes.
        DeployedApplicationsType deployedApplicationsType = (DeployedApplicationsType) Utils
                .read(observable.getRootObject(), "deployedApplications");

        ApplicationTargetsType resultJaxb = (ApplicationTargetsType) Utils.read(observable.getRootObject(),
                QueryFactory.getDeployedApplication(applicationId) + "." + "targets");
        resultJaxb.getServer().remove(target);

        // Undeploys from the named server, passing false just as getQuery does for the server
        // list.
        DomainApplicationManagementService.getInstance().removeApplication(applicationId, target.getName(), false);

        // Example: with one server target and no cluster target, removing that server empties both
        // lists, so the application entry is dropped.
        if (resultJaxb.getServer().isEmpty() && resultJaxb.getCluster().isEmpty()) {
            DeployedApplicationType deployedApplicationType = (DeployedApplicationType) Utils
                    .read(observable.getRootObject(), QueryFactory.getDeployedApplication(applicationId));
            deployedApplicationsType.getDeployedApplication().remove(deployedApplicationType);
        }
        // Setting the element to null removes deployedApplications from the domain once the last
        // application entry is gone.
        if (deployedApplicationsType.getDeployedApplication().isEmpty()) {
            DomainType domainType = (DomainType) Utils.read(observable.getRootObject(), "");
            domainType.setDeployedApplications(null);
        }

        ConfigurationChange serverTargetChange = ConfigurationChange.getActivatedConfigurationChange(
                QueryFactory.getServerTargetOfDeployedApplication(applicationId, id));
        serverTargetListChange.addChildChange(serverTargetChange);
        serverTargetChange.setRemoveAction();
        // The removed target is the old value; the new and result values are null.
        serverTargetChange.setValues(target, null, null);
    }

    @Override
    public void modify(Observable observable, String id, ServerTargetType oldValue, ServerTargetType newValue) {
        if (logger.isLoggable(JeusMessage_Configuration._405_LEVEL)) {
            logger.log(JeusMessage_Configuration._405_LEVEL, JeusMessage_Configuration._405,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange serverTargetListChange = rootChange.getChildChange(getQuery());
        if (serverTargetListChange == null) {
            serverTargetListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(serverTargetListChange);
        }

        // Not activated, because a server target's own settings are not applied live; it is marked
        // pending with newValue as both the new and the result value.
        ConfigurationChange serverTargetChange = new ConfigurationChange(
                QueryFactory.getServerTargetOfDeployedApplication(applicationId, id));
        serverTargetListChange.addChildChange(serverTargetChange);
        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, getQuery(),
                    "This is not a dynamic configuration.");
        }
        serverTargetChange.setPending();
        serverTargetChange.setValues(oldValue, newValue, newValue);
    }

}
