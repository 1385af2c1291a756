package jeus.deploy;

import java.io.Serializable;
import java.util.ArrayList;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.ObjectName;

/**
 * This class is implement the TargetModuleID interface.
 *
 *
 */
public class TargetModuleIDImpl implements TargetModuleID, Serializable {
    /**
     * target of this module
     */
    private Target target;
    /**
     * associated object name of this module
     */
    private ObjectName objectName;
    /**
     * list of child module
     */
    private ArrayList childModuleIDList;
    /**
     * parent id of this module
     */
    private TargetModuleIDImpl parentID;

    private String applicationId;


    /**
     * constructs targetModuleIDImpl.
     *
     * @param name          object name of this module
     * @param target        target of this module
     * @param applicationId id of the owning application
     */
    public TargetModuleIDImpl(ObjectName name, Target target, String applicationId) {
        childModuleIDList = new ArrayList();
        objectName = name;
        this.target = target;
        this.applicationId = applicationId;
    }

    /**
     * return target of this ID.
     *
     * @return target of this ID
     */
    public Target getTarget() {
        return target;
    }

    /**
     * set target of this ID.
     *
     * @param myTarget targetes of this ID.
     */
    public void setTarget(Target myTarget) {
        target = myTarget;

    }

    /**
     * get Module id of this ID.
     *
     * @return Module id of this ID.
     */
    public String getModuleID() {
        // Uses the canonical ObjectName form, which sorts key properties, so names that differ
        // only in key order give the same module ID.
        return objectName.getCanonicalName();
    }

    /**
     * get web url of this ID.
     *
     * @return web url of this ID.
     */
    public String getWebURL() {
        return null;
    }

    /**
     * get parent ID of this ID.
     *
     * @return parent ID of this ID.
     */
    public TargetModuleID getParentTargetModuleID() {
        return parentID;
    }

    /**
     * get child moduleID of this ID.
     *
     * @return child module ID of this ID.
     */
    public TargetModuleID[] getChildTargetModuleID() {
        // An empty child list is reported as null rather than as an empty array, so callers must
        // check for null.
        if (childModuleIDList == null || childModuleIDList.size() == 0)
            return null;

        return (TargetModuleID[]) childModuleIDList.toArray(
                new TargetModuleIDImpl[0]);
    }

    /**
     * add given child module ID at child list of this ID.
     *
     * @param targetModuleID child module ID of this ID.
     */
    public void addChildModuleID(TargetModuleID targetModuleID) {
        // Only TargetModuleIDImpl is accepted; any other TargetModuleID throws ClassCastException.
        // The parent link is set before the child is added, so both directions stay consistent.
        TargetModuleIDImpl idImp = (TargetModuleIDImpl) targetModuleID;

        idImp.setParentModuleID(this);
        childModuleIDList.add(idImp);
    }

    /**
     * set parent moduleID of this ID.
     *
     * @param pid parent module ID
     */
    public void setParentModuleID(TargetModuleID pid) {
        parentID = (TargetModuleIDImpl) pid;
    }

    /**
     * get module name of this ID.
     *
     * @return module name of this ID.
     */
    public String getModuleName() {
        // Returns null when the ObjectName has no "name" key.
        return objectName.getKeyProperty("name");
    }

    public String getApplicationID() {
        return applicationId;
    }

    /**
     * print object name.
     *
     * @return object name
     */
    public String toString() {
        return objectName.toString();
    }

    /**
     * Identity depends only on the ObjectName. Target, application ID, parent and children are
     * ignored, so the same name on different targets gives equal IDs.
     */
    public int hashCode() {
        return objectName.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof TargetModuleIDImpl) {
            TargetModuleIDImpl tm = (TargetModuleIDImpl) obj;
            // ObjectName equality uses the canonical name, which keeps this consistent with
            // hashCode.
            return tm.objectName.equals(objectName);
        }

        return false;

    }
}
