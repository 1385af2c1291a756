package jeus.jdbc.connectionpool.leak;

import java.sql.Connection;

import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Takes a connection from the named data source and returns it, closed first or left open. */
@Stateless
public class LeakBean {
	public Connection connection(String name, boolean close) throws Exception {
		Connection connection = ((DataSource) new InitialContext().lookup(name)).getConnection();
		if (close)
			connection.close();
		return connection;
	}
}
