package jeus.server.config;

import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.jeusDD.DeployedApplicationType;

/**
 * Records the new path of a deployed application. The admin server saves the path only after
 * the application was redeployed (or undeployed back) from it, so the new path is in effect.
 */
public class ApplicationPathTypeObserver implements Observer<String> {
    protected final String applicationId;

    public ApplicationPathTypeObserver(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getQuery() {
        return QueryFactory.getApplicationPath(applicationId);
    }

    public void update(Observable observable, String oldValue, String newValue) {
        ConfigurationChange change = new ConfigurationChange(getQuery());
        observable.getChange().addChildChange(change);
        DeployedApplicationType application = (DeployedApplicationType) Utils.read(observable.getRootObject(),
                QueryFactory.getDeployedApplication(applicationId));
        if (application == null) {
            change.setPending(oldValue, newValue, oldValue);
            return;
        }
        apply(application, newValue);
        change.setActivated(oldValue, newValue, newValue);
    }

    protected void apply(DeployedApplicationType application, String value) {
        application.setPath(value);
    }
}
