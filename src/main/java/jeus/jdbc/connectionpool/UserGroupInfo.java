package jeus.jdbc.connectionpool;

import jeus.connector.pool.PhysicalConnectionGroupInfo;

/**
 * The connections of a JDBC pool opened with the same user and password; null for the data
 * source's own.
 */
public class UserGroupInfo implements PhysicalConnectionGroupInfo {
	private final String user;
	private final String password;

	public UserGroupInfo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserGroupInfo)) {
			return false;
		}
		UserGroupInfo other = (UserGroupInfo) o;
		return (user == null ? other.user == null : user.equals(other.user))
				&& (password == null ? other.password == null : password.equals(other.password));
	}

	@Override
	public int hashCode() {
		return user == null ? 0 : user.hashCode();
	}

	@Override
	public String toString() {
		return user == null ? "(default user)" : user;
	}
}
