/*
 * Holds one connection definition of a resource adapter: the names of its managed connection
 * factory class, its connection factory and connection interfaces, and their implementations. It
 * also carries the pool settings that the resource deploy path reads when building the pool.
 * Equality and hashing use only the connection factory interface and the managed connection
 * factory class name.
 */
package jeus.connector.metadata;

import java.io.Serializable;

import jeus.connector.pool.specific.JCAConnectionPoolInfo;

/**
 * A class providing attribute values to systems which want to use ConnectionFactory.
 */
public class ConnectionDefinitionMetadata  extends ConfigPropertyMetadata implements Serializable {
	private static final long serialVersionUID = -2378088631965901019L;
	private String managedConnectionFactoryImpl;
	private String connectionFactory;
	private String connectionFactoryImpl;
	private String connection;
	private String connectionImpl;
	
	/**
	 * Attached separately through setPoolInfo. The deploy path asserts it is non-null and may
	 * overwrite its transaction type.
	 */
	private JCAConnectionPoolInfo poolInfo;

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public String getConnectionFactoryImpl() {
		return connectionFactoryImpl;
	}

	public void setConnectionFactoryImpl(String connectionFactoryImpl) {
		this.connectionFactoryImpl = connectionFactoryImpl;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getConnectionImpl() {
		return connectionImpl;
	}

	public void setConnectionImpl(String connectionImpl) {
		this.connectionImpl = connectionImpl;
	}

	public String getManagedConnectionFactoryImpl() {
		return managedConnectionFactoryImpl;
	}

	public void setManagedConnectionFactoryImpl(
			String managedConnectionFactoryImpl) {
		this.managedConnectionFactoryImpl = managedConnectionFactoryImpl;
	}
	
	public void setPoolInfo(JCAConnectionPoolInfo poolInfo) {
		this.poolInfo = poolInfo;
	}
	
	public JCAConnectionPoolInfo getPoolInfo() {
		return poolInfo;
	}

	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means a subclass instance never equals a base-class instance,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionDefinitionMetadata that = (ConnectionDefinitionMetadata) o;

		// Null-safe comparison: two null values count as equal, and the other three class names
		// are ignored.
		if (connectionFactory != null ? !connectionFactory.equals(that.connectionFactory) : that.connectionFactory != null) return false;
        if (managedConnectionFactoryImpl != null ? !managedConnectionFactoryImpl.equals(that.managedConnectionFactoryImpl) : that.managedConnectionFactoryImpl != null)
            return false;

        return true;
	}

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses. For example, a null implementation name
        // and a null factory name give 31*0+0 = 0.
        int result = managedConnectionFactoryImpl != null ? managedConnectionFactoryImpl.hashCode() : 0;
		result = 31 * result + (connectionFactory != null ? connectionFactory.hashCode() : 0);
        return result;
    }
}
