/*
 * Groups physical connections by the pair of security subject and connection request info. Either
 * part may be null: equals treats two nulls as equal, and hashCode agrees with it.
 */
package jeus.connector.pool.specific;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

import jeus.connector.pool.PhysicalConnectionGroupInfo;

public class JCAPhysicalConnectionGroupInfo implements PhysicalConnectionGroupInfo {
    private Subject subject;

    private ConnectionRequestInfo cxRequestInfo;

    public JCAPhysicalConnectionGroupInfo(Subject subject, ConnectionRequestInfo cxRequestInfo) {
        this.subject = subject;
        this.cxRequestInfo = cxRequestInfo;
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof JCAPhysicalConnectionGroupInfo) {
            JCAPhysicalConnectionGroupInfo other = (JCAPhysicalConnectionGroupInfo) object;
            return isEqual(this.subject, other.subject) && isEqual(this.cxRequestInfo, other.cxRequestInfo);
        }
        return false;
    }

    /**
     * Adds the hashes of the non-null parts and counts a null part as 0, so keys that are equal
     * under equals share a hash; two all-null keys both hash to 0.
     */
    public int hashCode() {
        if (subject != null && cxRequestInfo == null) {
            return subject.hashCode();
        }
        if (subject == null && cxRequestInfo != null) {
            return cxRequestInfo.hashCode();
        }
        if (subject != null && cxRequestInfo != null) {
            return subject.hashCode() + cxRequestInfo.hashCode();
        }
        return 0;
    }

    /**
     * Two nulls are equal; a null against a non-null is unequal in either order, since
     * equals(null) returns false under the standard equals contract.
     */
    private boolean isEqual(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    public Subject getSubject() {
        return subject;
    }

    public ConnectionRequestInfo getConnectionRequestInfo() {
        return cxRequestInfo;
    }
}
