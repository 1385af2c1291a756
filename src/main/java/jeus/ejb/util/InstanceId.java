package jeus.ejb.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The id of an EJB instance exported over IIOP: the object id of its POA reference.
 */
public class InstanceId implements Serializable {
    private final byte[] id;

    public InstanceId(byte[] id) {
        this.id = id.clone();
    }

    public boolean equals(Object o) {
        return o instanceof InstanceId && Arrays.equals(id, ((InstanceId) o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }
}
