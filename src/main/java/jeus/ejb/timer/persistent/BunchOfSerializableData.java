package jeus.ejb.timer.persistent;

import java.io.Serializable;

/**
 * The serialized user info and entity primary key of a stored timer.
 */
public class BunchOfSerializableData implements Serializable {
	private final byte[] userInfo;
	private final byte[] primaryKey;

	public BunchOfSerializableData(byte[] userInfo, byte[] primaryKey) {
		this.userInfo = userInfo;
		this.primaryKey = primaryKey;
	}

	public byte[] getUserInfo() {
		return userInfo;
	}

	public byte[] getPrimaryKey() {
		return primaryKey;
	}
}
