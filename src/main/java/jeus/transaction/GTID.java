package jeus.transaction;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * Global transaction id: the global part of a transaction's Xid, the same on every branch of the
 * transaction.
 */
public final class GTID implements Serializable {
	private static final long serialVersionUID = 3329047613285940427L;

	private final byte[] id;

	GTID(byte[] id) {
		this.id = id.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GTID && Arrays.equals(id, ((GTID) obj).id);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

	@Override
	public String toString() {
		return DatatypeConverter.printHexBinary(id);
	}
}
