package jeus.server.config;

import java.util.Iterator;
import java.util.List;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.DeployedApplicationType;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * The domain admin server's record of the applications added to and removed from the domain.
 * The application was distributed or undeployed before its entry was saved, so the change is in
 * effect and only the runtime list is brought in step.
 */
public class DeployedApplicationTypeAddAndRemoveHandler implements ListHandler<DeployedApplicationType> {
    public String getQuery() {
        return QueryFactory.getDeployedApplicationList();
    }

    public String getId() {
        return "id";
    }

    public void add(Observable observable, String id, DeployedApplicationType target) {
        DomainType domainType = (DomainType) observable.getRootObject();
        if (domainType.getDeployedApplications() == null) {
            domainType.setDeployedApplications(ObjectFactoryHelper.getJeusDDObjectFactory().createDeployedApplicationsType());
        }
        domainType.getDeployedApplications().getDeployedApplication().add(target);
        addApplicationChange(observable, id, ConfigurationChange.ACTION.ADD).setActivated(null, target, target);
    }

    /**
     * When the last application goes, the deployed-applications element goes too, as the admin
     * server writes it.
     */
    public void remove(Observable observable, String id, DeployedApplicationType target) {
        DomainType domainType = (DomainType) observable.getRootObject();
        if (domainType.getDeployedApplications() != null) {
            List<DeployedApplicationType> applications = domainType.getDeployedApplications().getDeployedApplication();
            for (Iterator<DeployedApplicationType> iterator = applications.iterator(); iterator.hasNext();) {
                if (iterator.next().getId().equals(id)) {
                    iterator.remove();
                }
            }
            if (applications.isEmpty()) {
                domainType.setDeployedApplications(null);
            }
        }
        addApplicationChange(observable, id, ConfigurationChange.ACTION.REMOVE).setActivated(target, null, null);
    }

    private ConfigurationChange addApplicationChange(Observable observable, String id, ConfigurationChange.ACTION action) {
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange listChange = rootChange.getChildChange(getQuery());
        if (listChange == null) {
            listChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(listChange);
        }
        ConfigurationChange change = new ConfigurationChange(QueryFactory.getDeployedApplication(id), action);
        listChange.addChildChange(change);
        return change;
    }
}
