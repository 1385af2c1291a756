package jeus.jdbc.stmt;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.jdbc.common.JeusConnectionImpl;

/**
 * A prepared statement as a pooled connection's handle hands it out. With the statement cache on,
 * closing it only marks it closed, so that a later handle of the same physical connection gets it
 * again for the same SQL.
 */
public interface PreparedStatementWrapper extends PreparedStatement {

	void setCacheEnabled(boolean cacheEnabled);

	boolean isCacheEnabled();

	/** Binds the statement to the handle that hands it out now. */
	void setJeusConnection(JeusConnectionImpl connection);

	void setIsClosed(boolean closed);

	/** Closes the vendor's statement. */
	void closeActually() throws SQLException;
}
