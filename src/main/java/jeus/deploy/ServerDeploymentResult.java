/*
 * Mutable holder for what one server reports about a deployment: whether it succeeded, the
 * application name and module type, and the resulting target module id. The fields are plain and
 * unsynchronized, and the object is Serializable.
 */
package jeus.deploy;

import java.io.Serializable;

import javax.enterprise.deploy.spi.TargetModuleID;

import jeus.deploy.deployer.description.type.JeusModuleType;

/**
 * Represent server deployment result
 *
 */
public class ServerDeploymentResult implements Serializable {
    private static final long serialVersionUID = -207233244784986300L;

    /**
     * Defaults to false, so a result whose setter was never called reads as failed.
     */
    private boolean successful;
    private String applicationName;
    private JeusModuleType applicationType;

    private TargetModuleID targetModuleID;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public JeusModuleType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(JeusModuleType applicationType) {
        this.applicationType = applicationType;
    }

    public TargetModuleID getTargetModuleID() {
        return targetModuleID;
    }

    public void setTargetModuleID(TargetModuleID targetModuleID) {
        this.targetModuleID = targetModuleID;
    }
}
