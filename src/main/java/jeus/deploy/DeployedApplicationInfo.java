package jeus.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import jeus.deploy.archivist.AbstractArchive;

/**
 *
 * A DeployedApplicationInfo object is stored as an entry of an archive <br>
 * to describe a deployed application.<br>
 *
 *
 */
public class DeployedApplicationInfo implements Serializable {
    /**
     * Instances are written into archives by store and read back by load, so changing the fields
     * or this UID makes entries already stored fail to load, which load reports as null.
     */
    private static final long serialVersionUID = 6005L;

    /**
     * Name of the archive entry holding the serialized deployed application information.
     */
    private static final String FILE_NAME = "_appdat.ser";
    /**
     * This field indicates the name of the deployed application.
     */
    private String applicationName;
    /**
     * This field indicates source file path of deployed application.
     */
    private String applicationPath;

    /**
     * The constructor does not set this, so it stays 0 until setSourceTimestamp is called;
     * isSameApplication compares it exactly.
     */
    private long sourceTimestamp;

    private long deploymentTimestamp;

    /**
     * Construct <code>DeployedApplicationInfo</code>.
     *
     * @param applicationName name of application
     * @param applicationPath path of application
     */
    public DeployedApplicationInfo(String applicationName,
                                   String applicationPath) {
        this.applicationName = applicationName;
        this.applicationPath = applicationPath;
    }

    /**
     * Return the result when compares inner members with given members.
     *
     * @param applicationName name of application
     * @param applicationPath path of application
     * @param sourceTimestamp timestamp of the application source
     * @return true, if all given parameter are equal to inner members false, if not
     */
    public boolean isSameApplication(String applicationName,
                                     String applicationPath, long sourceTimestamp) {
        // The arguments are dereferenced, so a null name or path throws NullPointerException,
        // while a null stored field simply compares unequal. A timestamp that differs by any
        // amount counts as a different application.
        if (applicationName.equals(this.applicationName)
                && applicationPath.equals(this.applicationPath)
                && sourceTimestamp == this.sourceTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * Return applicationName.
     *
     * @return applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Gets applicationPath.
     *
     * @return applicationPath
     */
    public String getApplicationPath() {
        return applicationPath;
    }

    public long getSourceTimestamp() {
        return sourceTimestamp;
    }

    public void setSourceTimestamp(long sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
    }

    public long getDeploymentTimestamp() {
        return deploymentTimestamp;
    }

    public void setDeploymentTimestamp(long deploymentTimestamp) {
        this.deploymentTimestamp = deploymentTimestamp;
    }

    /**
     * This method loads DeployedApplicationInfo from the given library <code>AbstractArchive</code>.
     *
     * @param archive Target Library
     * @return Loaded DeployedApplicationInfo
     */
    public static DeployedApplicationInfo load(AbstractArchive archive) {
        // Every failure, including an unknown class or an incompatible serialized form, is printed
        // and returned as null, so callers cannot tell a missing entry from an unreadable one.
        try {
            InputStream in = archive.getEntry(FILE_NAME);

            if (in == null) {
                return null;
            }

            try {
                ObjectInputStream oin = new ObjectInputStream(in);
                DeployedApplicationInfo ai =
                        (DeployedApplicationInfo) oin.readObject();
                oin.close();
                return ai;
            } finally {
                // The raw entry stream is closed even when readObject throws.
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * This method stores DeployedApplicationInfo in the given library <code>AbstractArchive</code>.
     *
     * @param archive Library in which DeployedApplicationInfo will be stored
     * @throws IOException Exception while Entry Adding
     */
    public void store(AbstractArchive archive) throws IOException {
        // The whole object, including both timestamps, is written under the same fixed entry name
        // that load reads.
        OutputStream out = archive.addEntry(FILE_NAME);
        try {
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(this);
            oout.close();
        } finally {
            // The entry stream is closed even when writeObject fails; unlike load, errors
            // propagate to the caller.
            out.close();
        }
    }
}
