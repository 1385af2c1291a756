package jeus.jdbc.datasource;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jeus.jdbc.common.JDBCCommonObjectFactory;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.objectfactory.SerializableRefAddr;

/**
 * Binds the data sources of a server in naming: under each export name a reference that
 * JDBCCommonObjectFactory turns into the data source when it is looked up.
 */
public class DatabaseResourceBinder {
	public static final String BIND_INFO_ADDRESS = "jdbc-bind-info";

	/**
	 * Binds, or rebinds, the export name; missing intermediate contexts are created.
	 */
	public static void bind(JDBCBindInfo bindInfo) throws DBDataSourceException {
		PropertyReference ref = new PropertyReference(DataSource.class.getName(),
				JDBCCommonObjectFactory.class.getName(), null);
		ref.add(new SerializableRefAddr(BIND_INFO_ADDRESS, bindInfo));
		try {
			Context ctx = new InitialContext();
			Name name = ctx.getNameParser("").parse(bindInfo.getJndiExportName());
			try {
				ctx.rebind(name, ref);
			} catch (NameNotFoundException e) {
				for (int i = 1; i < name.size(); i++) {
					try {
						ctx.createSubcontext(name.getPrefix(i));
					} catch (NamingException alreadyThere) {
						ctx.lookup(name.getPrefix(i));
					}
				}
				ctx.rebind(name, ref);
			}
		} catch (NamingException e) {
			throw new DBDataSourceException("Binding the data source " + bindInfo + " failed.", e);
		}
	}

	public static void unbind(String exportName) throws DBDataSourceException {
		try {
			new InitialContext().unbind(exportName);
		} catch (NamingException e) {
			throw new DBDataSourceException("Unbinding the data source " + exportName + " failed.", e);
		}
	}
}
