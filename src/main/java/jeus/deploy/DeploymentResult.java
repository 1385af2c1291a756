/*
 * Gathers the outcome of one deployment task across its targets: an overall success flag, a
 * message, a failure message and exception per target, the target module ids and the reported
 * applications. The success flag is an AtomicBoolean, and the two per-target maps are plain
 * HashMaps written only through synchronized setters. Both lists are Vectors, so results from
 * several targets can be added concurrently. Getters hand out the live collections, and reads from
 * them are not synchronized.
 */
package jeus.deploy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.deploy.spi.TargetModuleID;

import jeus.deploy.deployer.description.DeployedApplicationInformation;

/**
 * Represent deployment result
 *
 */
public class DeploymentResult implements Serializable {
    private static final long serialVersionUID = -2771308575634129588L;

    /**
     * Starts false until setSuccessful or compareAndSetSuccessful changes it.
     */
    private final AtomicBoolean successful = new AtomicBoolean();
    private String message;
    private final Map<String, Throwable> deploymentException = new HashMap<>();
    private final Map<String, String> failedTargetResult = new HashMap<>();
    private final List<TargetModuleID> targetModuleIDList = new Vector<>();
    private final List<DeployedApplicationInformation> applicationInformations = new Vector<>();

    public boolean isSuccessful() {
        return successful.get();
    }

    public void setSuccessful(boolean successful) {
        this.successful.set(successful);
    }

    /**
     * Changes the flag only if it still equals expectedValue. For example, several failing targets
     * each calling (true, false) get true only for the first of them.
     */
    public boolean compareAndSetSuccessful(boolean expectedValue, boolean newValue) {
        return successful.compareAndSet(expectedValue, newValue);
    }

    /**
     * Keyed by target, so a second failure for the same target replaces the earlier message.
     */
    public synchronized void setFailedTargetResult(String target, String msg) {
        failedTargetResult.put(target, msg);
    }

    public Map<String, String> getFailedTargetResult() {
        return failedTargetResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Throwable> getException() {
        return deploymentException;
    }

    /**
     * Keyed by server id; a later exception for the same id replaces the earlier one.
     */
    public synchronized void setException(String targetServerId, Throwable exception) {
        this.deploymentException.put(targetServerId, exception);
    }

    public List<TargetModuleID> getTargetModuleIDList() {
        return targetModuleIDList;
    }

    /**
     * The applications that the targets of a getApplicationList task report, those of every
     * target together.
     */
    public List<DeployedApplicationInformation> getApplicationInformations() {
        return applicationInformations;
    }

    public void setTargetModuleIDList(List<TargetModuleID> tmIDs) {
        // Each id goes through addTargetModuleIDList, so duplicates within tmIDs or already in the
        // list are dropped.
        for (TargetModuleID targetModuleID : tmIDs) {
            addTargetModuleIDList(targetModuleID);
        }
    }

    public void addTargetModuleIDList(TargetModuleID targetModuleID) {
        // Duplicates are found through the element's equals; for TargetModuleIDImpl that means an
        // equal ObjectName.
        if (!targetModuleIDList.contains(targetModuleID)) {
            targetModuleIDList.add(targetModuleID);
        }
    }
}
