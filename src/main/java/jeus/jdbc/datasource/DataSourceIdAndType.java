/*
 * Holds a data source id and its type as one serializable value. Both fields are final and set
 * only by the constructor.
 */
package jeus.jdbc.datasource;

import java.io.Serializable;

/**
 * A data source id bound under an export name, with its type.
 */
public class DataSourceIdAndType implements Serializable {
	private static final long serialVersionUID = 6110263981473085127L;

	private final String dataSourceId;
	private final DBDataSourceType type;

	public DataSourceIdAndType(String dataSourceId, DBDataSourceType type) {
		this.dataSourceId = dataSourceId;
		this.type = type;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public DBDataSourceType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Prints the id followed by the type in parentheses, which is how a JDBCBindInfo lists its
		// targets in messages.
		return dataSourceId + "(" + type + ")";
	}
}
