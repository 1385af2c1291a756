package jeus.jdbc.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * What a server binds under one JNDI export name: the data source ids that name it. A server binds
 * an export name for one data source only, which validate() checks.
 */
public class JDBCBindInfo implements Serializable {
	private static final long serialVersionUID = -3480621905437721904L;

	private final String jndiExportName;
	private final List<DataSourceIdAndType> targets = new ArrayList<DataSourceIdAndType>();

	public JDBCBindInfo(String jndiExportName) {
		this.jndiExportName = jndiExportName;
	}

	public String getJndiExportName() {
		return jndiExportName;
	}

	public void addServerTarget(DBDataSourceType type, String dataSourceId) {
		targets.add(new DataSourceIdAndType(dataSourceId, type));
	}

	/**
	 * @return the data source bound under the export name, or null when there is none
	 */
	public DataSourceIdAndType getDSIdAndType() {
		return targets.isEmpty() ? null : targets.get(0);
	}

	public void validate() throws DBDataSourceException {
		if (targets.size() > 1) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477,
					new Object[] { jndiExportName, targets.get(1).getDataSourceId() }));
		}
	}

	@Override
	public String toString() {
		return jndiExportName + targets;
	}
}
