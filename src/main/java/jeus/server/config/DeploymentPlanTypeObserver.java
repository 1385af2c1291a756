package jeus.server.config;

import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.DeployedApplicationType;

/**
 * Records the new deployment plan of a deployed application, saved, like its path, after the
 * redeployment that applied it.
 */
public class DeploymentPlanTypeObserver extends ApplicationPathTypeObserver {
    public DeploymentPlanTypeObserver(String applicationId) {
        super(applicationId);
    }

    @Override
    public String getQuery() {
        return QueryFactory.getDeploymentPlan(applicationId);
    }

    @Override
    protected void apply(DeployedApplicationType application, String value) {
        if (application.getOptions() == null) {
            application.setOptions(ObjectFactoryHelper.getJeusDDObjectFactory().createDeploymentOptionsType());
        }
        application.getOptions().setPlan(value);
    }
}
