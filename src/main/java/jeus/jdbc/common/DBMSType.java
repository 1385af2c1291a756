package jeus.jdbc.common;

/**
 * The database products a pool knows by name; the names are those of the vendor setting of a
 * data source.
 */
public enum DBMSType {
	ORACLE("oracle"), SYBASE("sybase"), MSSQL("mssql"), DB2("db2"), TIBERO("tibero"), INFORMIX("informix"),
	MYSQL("mysql"), DERBY("derby"), OTHERS("others");

	private final String name;

	DBMSType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
