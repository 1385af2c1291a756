/*
 * Holds the domain-level state of one application deployment: its id, source path, target servers
 * and clusters, running servers, deployment description and the module ids it produced, plus
 * earlier values kept beside the current ones for a redeploy. The lifecycle status sits in an
 * AtomicReference so that concurrent tasks can move it through checkAndSetDASApplicationStatus.
 * That method first checks the requested transition against a fixed table and then applies it only
 * if the current status still equals the expected one. Most other members are plain accessors; the
 * target sets and module id list are final collections that their setters add into. The object is
 * Serializable except for the auto-redeploy task.
 */
package jeus.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.enterprise.deploy.spi.TargetModuleID;

import jeus.application.das.status.DASApplicationStatus;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.util.AutoRedeployTask;

/**
 * Represents a deploying application in domain layer
 */
public class DeploymentInformation implements Serializable {
    /**
     * Serial version UID for this class
     */
    static final long serialVersionUID = -7085064484698648166L;

    private String applicationID;
    private String applicationPath;
    /**
     * The old* fields are only set and read through their own accessors; nothing in this class
     * copies the current path, plan or flags into them, so callers must fill them before they are
     * needed.
     */
    private String oldApplicationPath;
    private String oldDeploymentPlan;
    private boolean oldSupportGracefulRedeploy;
    private boolean oldInstalled;

    /**
     * Starts as UNINSTALLED, so an install must ask for the UNINSTALLED to INSTALLING transition.
     * The field is final, so every caller of getStatus shares this one reference.
     */
    private final AtomicReference<DASApplicationStatus> status = new AtomicReference<>(DASApplicationStatus.UNINSTALLED);

    /**
     * Both target sets are final and are never cleared here, so their setters can only grow them;
     * HashSet drops duplicate names.
     */
    private final Set<String> serverTargets = new HashSet<>();
    private final Set<String> clusterTargets = new HashSet<>();
    private boolean allTargetDeploy;
    /**
     * Not final, unlike the other target sets: setRunningServers swaps in the caller's set instead
     * of copying from it.
     */
    private Set<String> runningServers = new HashSet<>();
    private boolean onlyDistribute;
    private boolean installed;
    private boolean absolutePath;
    private DASApplicationStatus previousStatusForRedeploy;
    private boolean todoUndeploy;
    private boolean retry;
    /**
     * An ArrayList, so setTargetModuleIDs keeps duplicates and repeated calls accumulate entries.
     */
    private List<TargetModuleID> targetModuleIDs = new ArrayList<>();

    private ApplicationDeploymentDescription deploymentDescription;
    private boolean supportGracefulRedeploy;
    /**
     * Transient, so Java serialization does not write it and a deserialized copy has it as null
     * until setAutoRedeployTask is called again.
     */
    private transient AutoRedeployTask autoRedeployTask;

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setOldApplicationPath(String oldApplicationPath) {
        this.oldApplicationPath = oldApplicationPath;
    }

    public String getOldApplicationPath() {
        return oldApplicationPath;
    }

    /**
     * Sets the status unconditionally, bypassing both the transition table and the expected-status
     * check in checkAndSetDASApplicationStatus.
     */
    public void setStatus(DASApplicationStatus status) {
        this.status.set(status);
    }

    /**
     * Returns the live AtomicReference rather than its value, so callers can read it or
     * compareAndSet it directly.
     */
    public AtomicReference<DASApplicationStatus> getStatus() {
        return status;
    }

    /**
     * Adds to the existing set rather than replacing it. An empty argument changes nothing, and a
     * null argument makes addAll throw NullPointerException.
     */
    public void setServerTargets(Set<String> targets) {
        serverTargets.addAll(targets);
    }

    public Set<String> getServerTargets() {
        return serverTargets;
    }

    /**
     * Merges into the cluster set in the same way as setServerTargets; earlier clusters stay.
     */
    public void setClusterTarget(Set<String> clusters) {
        clusterTargets.addAll(clusters);
    }

    public Set<String> getClusterTargets() {
        return clusterTargets;
    }

    public void setAllTargetDeploy(boolean allTargetDeploy) {
        this.allTargetDeploy = allTargetDeploy;
    }

    public boolean isAllTargetDeploy() {
        return allTargetDeploy;
    }

    public Set<String> getRunningServers() {
        return runningServers;
    }

    /**
     * Stores the caller's set itself, so later changes the caller makes show up here. Passing null
     * makes getRunningServers return null.
     */
    public void setRunningServers(Set<String> targets) {
        this.runningServers = targets;
    }

    public void setOnlyDistribute(boolean onlyDistribute) {
        this.onlyDistribute = onlyDistribute;
    }

    public boolean isOnlyDistribute() {
        return onlyDistribute;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setAbsolutePath(boolean absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean isAbsolutePath() {
        return absolutePath;
    }

    public void setPreviousStatusForRedeploy(DASApplicationStatus previousStatusForRedeploy) {
        this.previousStatusForRedeploy = previousStatusForRedeploy;
    }

    public DASApplicationStatus getPreviousStatusForRedeploy() {
        return previousStatusForRedeploy;
    }

    public boolean isTodoUndeploy() {
        return todoUndeploy;
    }

    public void setTodoUndeploy(boolean todoUndeploy) {
        this.todoUndeploy = todoUndeploy;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public List<TargetModuleID> getTargetModuleIDs() {
        return targetModuleIDs;
    }

    /**
     * Appends to the existing list. Calling it twice with the same two ids leaves four entries.
     */
    public void setTargetModuleIDs(List<TargetModuleID> targetModuleIDs) {
        this.targetModuleIDs.addAll(targetModuleIDs);
    }

    public void setDeploymentDescription(ApplicationDeploymentDescription deploymentDescription) {
        this.deploymentDescription = deploymentDescription;
    }

    public ApplicationDeploymentDescription getDeploymentDescription() {
        return deploymentDescription;
    }

    public String getOldDeploymentPlan() {
        return oldDeploymentPlan;
    }

    public void setOldDeploymentPlan(String oldDeploymentPlan) {
        this.oldDeploymentPlan = oldDeploymentPlan;
    }

    public boolean isSupportGracefulRedeploy() {
        return supportGracefulRedeploy;
    }

    public void setSupportGracefulRedeploy(boolean supportGracefulRedeploy) {
        this.supportGracefulRedeploy = supportGracefulRedeploy;
    }

    /**
     * set DAS application state. This will be transited as follow as.
     * <pre>
     *
     *                       installing    distributing
     *  +---------------------<--------------<-----+
     *  |                        ^                 |
     *  V                        |                 |
     *  +----------+       +---------+        +-------------+            +---------+
     *  |uninstalled| ---->| installed|------>|distributed |-----<------|running  |
     *  +----------+       +---------+        +-------------+            +---------+
     *        ^                  |               |     ^ |                      ^
     *        |                  |               |     | |                      |
     *        +---------<--------+-------<-------+-----+ +------->--------------+
     *                       uninstalling            | |                    stopping
     *                                               | |
     *                                               | +--------->----------+
     *                                               |                    starting
     *                                               |
     *                                               +-------------<------------+
     *                                                               undistributing
     * </pre>
     *
     * @param expectStatus    expect previous status. If current status is differ from this status, status cannot be changed.
     * @param newStatus       domain application status
     * @return boolean        true on success, false otherwise
     */
    public boolean checkAndSetDASApplicationStatus(final DASApplicationStatus expectStatus, final DASApplicationStatus newStatus) {
        // The table is keyed by the requested new status, and each case lists the expected
        // statuses it may come from. A disallowed pair returns false without touching status. A
        // null newStatus throws NullPointerException when the switch unboxes it.
        switch (newStatus) {
            case INSTALLING:
                // For example, expectStatus DISTRIBUTED with newStatus INSTALLING passes this
                // check, while expectStatus INSTALLING with newStatus INSTALLING is rejected here.
                if (expectStatus != DASApplicationStatus.UNINSTALLED
                        && expectStatus != DASApplicationStatus.INSTALLED
                        && expectStatus != DASApplicationStatus.DISTRIBUTED
                        && expectStatus != DASApplicationStatus.DEPLOYED
                        && expectStatus != DASApplicationStatus.RUNNING) {
                    return false;
                }
                break;
            case DISTRIBUTING:
                // DISTRIBUTING cannot start from UNINSTALLED: the application must be installed
                // first.
                if (expectStatus != DASApplicationStatus.INSTALLED
                        && expectStatus != DASApplicationStatus.DISTRIBUTED
                        && expectStatus != DASApplicationStatus.DEPLOYED
                        && expectStatus != DASApplicationStatus.RUNNING) {
                    return false;
                }
                break;
            case STARTING:
                if (expectStatus != DASApplicationStatus.DISTRIBUTED
                        && expectStatus != DASApplicationStatus.DEPLOYED
                        && expectStatus != DASApplicationStatus.RUNNING) {
                    return false;
                }
                break;
            case STOPPING:
                // STOPPING needs a DEPLOYED or RUNNING expectation; from DISTRIBUTED it is
                // refused.
                if (expectStatus != DASApplicationStatus.DEPLOYED
                        && expectStatus != DASApplicationStatus.RUNNING) {
                    return false;
                }
                break;
            case UNDISTRIBUTING:
                if (expectStatus != DASApplicationStatus.DISTRIBUTED
                        && expectStatus != DASApplicationStatus.DEPLOYED
                        && expectStatus != DASApplicationStatus.RUNNING) {
                    return false;
                }
                break;
            case UNINSTALLING:
                // Only INSTALLED or DEPLOYED may move to UNINSTALLING, so a RUNNING application is
                // refused here.
                if (expectStatus != DASApplicationStatus.INSTALLED
                        && expectStatus != DASApplicationStatus.DEPLOYED) {
                    return false;
                }
                break;
            case UNINSTALLED:
                // UNINSTALLED is reachable only as the end of an uninstall, from UNINSTALLING.
                if (expectStatus != DASApplicationStatus.UNINSTALLING) {
                    return false;
                }
                break;
            case INSTALLED:
                // INSTALLED ends installing, distributing, undistributing or uninstalling
                // operations.
                if (expectStatus != DASApplicationStatus.INSTALLING
                        && expectStatus != DASApplicationStatus.DISTRIBUTING
                        && expectStatus != DASApplicationStatus.UNDISTRIBUTING
                        && expectStatus != DASApplicationStatus.UNINSTALLING) {
                    return false;
                }
                break;
            case DISTRIBUTED:
                if (expectStatus != DASApplicationStatus.INSTALLING
                        && expectStatus != DASApplicationStatus.DISTRIBUTING
                        && expectStatus != DASApplicationStatus.STARTING
                        && expectStatus != DASApplicationStatus.STOPPING
                        && expectStatus != DASApplicationStatus.UNDISTRIBUTING) {
                    return false;
                }
            case DEPLOYED:
                if (expectStatus != DASApplicationStatus.INSTALLING
                        && expectStatus != DASApplicationStatus.DISTRIBUTING
                        && expectStatus != DASApplicationStatus.STARTING
                        && expectStatus != DASApplicationStatus.STOPPING
                        && expectStatus != DASApplicationStatus.UNDISTRIBUTING
                        && expectStatus != DASApplicationStatus.UNINSTALLING) {
                    return false;
                }
                break;
            case RUNNING:
                // RUNNING is accepted only at the end of a transitional status such as STARTING,
                // never straight from a settled one.
                if (expectStatus != DASApplicationStatus.INSTALLING
                        && expectStatus != DASApplicationStatus.DISTRIBUTING
                        && expectStatus != DASApplicationStatus.STARTING
                        && expectStatus != DASApplicationStatus.STOPPING
                        && expectStatus != DASApplicationStatus.UNDISTRIBUTING) {
                    return false;
                }
                break;
            // Statuses without a case skip the table entirely and go straight to the
            // compare-and-set.
            default:
                break;
        }

        // Even a permitted pair succeeds only if status still holds expectStatus. For example, two
        // threads both calling with INSTALLED to DISTRIBUTING: the first changes status and gets
        // true, and the second sees DISTRIBUTING and gets false.
        return status.compareAndSet(expectStatus, newStatus);
    }

    public AutoRedeployTask getAutoRedeployTask() {
        return autoRedeployTask;
    }

    public void setAutoRedeployTask(AutoRedeployTask autoRedeployTask) {
        this.autoRedeployTask = autoRedeployTask;
    }

    public boolean isOldSupportGracefulRedeploy() {
        return oldSupportGracefulRedeploy;
    }

    public void setOldSupportGracefulRedeploy(boolean oldSupportGracefulRedeploy) {
        this.oldSupportGracefulRedeploy = oldSupportGracefulRedeploy;
    }

    public boolean isOldInstalled() {
        return oldInstalled;
    }

    public void setOldInstalled(boolean oldInstalled) {
        this.oldInstalled = oldInstalled;
    }
}
