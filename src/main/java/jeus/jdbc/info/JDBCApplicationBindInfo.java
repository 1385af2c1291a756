package jeus.jdbc.info;

import java.io.Serializable;

/**
 * What an application-scoped data source (a data-source element of a descriptor) is bound with: its
 * whole pool configuration, since no server configuration holds it.
 */
public class JDBCApplicationBindInfo implements Serializable {
	private static final long serialVersionUID = 2584471206350198735L;

	private final JDBCConnectionPoolInfo poolInfo;

	public JDBCApplicationBindInfo(JDBCConnectionPoolInfo poolInfo) {
		this.poolInfo = poolInfo;
	}

	public JDBCConnectionPoolInfo getPoolInfo() {
		return poolInfo;
	}
}
