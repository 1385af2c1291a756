package jeus.container.namingenv;

import javax.sql.DataSource;

import jeus.jdbc.common.JDBCApplicationObjectFactory;
import jeus.jdbc.info.JDBCApplicationBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.objectfactory.SerializableRefAddr;

/**
 * A data source the descriptor defines (data-source): bound under its own name as a reference
 * that the application JDBC object factory turns into the data source of the pool.
 */
public class DataSourceEnvRef extends EnvRef {
    private final JDBCConnectionPoolInfo poolInfo;

    public DataSourceEnvRef(String name, JDBCConnectionPoolInfo poolInfo) {
        super(name);
        this.poolInfo = poolInfo;
        this.type = DataSource.class;
    }

    public Object getBindingObject(EnvironmentContext context) {
        PropertyReference ref = new PropertyReference(DataSource.class.getName(),
                JDBCApplicationObjectFactory.class.getName(), null);
        ref.add(new SerializableRefAddr("jdbc-application-bind-info", new JDBCApplicationBindInfo(poolInfo)));
        return ref;
    }
}
