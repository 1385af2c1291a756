package jeus.jdbc.stmt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jeus.jdbc.common.JeusConnectionImpl;

/**
 * Stands between an application and a vendor statement: getConnection gives the handle, not the
 * vendor connection; running SQL first checks the handle and records the SQL on the physical
 * connection; a cached prepared statement survives close. Statements, prepared and callable
 * statements are proxies over this handler.
 */
public class StatementWrapper implements InvocationHandler {
	private final Statement statement;
	private final String sql;
	private volatile JeusConnectionImpl connection;
	private volatile boolean cacheEnabled;
	private volatile boolean closed;

	private StatementWrapper(Statement statement, JeusConnectionImpl connection, String sql) {
		this.statement = statement;
		this.connection = connection;
		this.sql = sql;
	}

	public static Statement wrap(Statement statement, JeusConnectionImpl connection) {
		return (Statement) Proxy.newProxyInstance(StatementWrapper.class.getClassLoader(),
				new Class<?>[] { Statement.class }, new StatementWrapper(statement, connection, null));
	}

	/** The proxy is also a CallableStatement when the statement is one. */
	public static PreparedStatementWrapper wrap(PreparedStatement statement, JeusConnectionImpl connection, String sql) {
		Class<?>[] interfaces = statement instanceof CallableStatement
				? new Class<?>[] { PreparedStatementWrapper.class, CallableStatement.class }
				: new Class<?>[] { PreparedStatementWrapper.class };
		return (PreparedStatementWrapper) Proxy.newProxyInstance(StatementWrapper.class.getClassLoader(), interfaces,
				new StatementWrapper(statement, connection, sql));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) {
				return proxy == args[0];
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			return "StatementWrapper[" + statement + "]";
		}
		if (method.getDeclaringClass() == PreparedStatementWrapper.class) {
			if (name.equals("setCacheEnabled")) {
				cacheEnabled = (Boolean) args[0];
			} else if (name.equals("isCacheEnabled")) {
				return cacheEnabled;
			} else if (name.equals("setJeusConnection")) {
				connection = (JeusConnectionImpl) args[0];
			} else if (name.equals("setIsClosed")) {
				closed = (Boolean) args[0];
			} else {
				closed = true;
				statement.close();
			}
			return null;
		}
		if (name.equals("close")) {
			close();
			return null;
		} else if (name.equals("isClosed")) {
			return closed || statement.isClosed();
		}
		if (closed) {
			throw new SQLException("The statement has been closed.");
		}
		if (name.equals("getConnection")) {
			return connection;
		}
		if (name.startsWith("execute") || name.equals("addBatch")) {
			connection.checkStatus(true, true);
			if (args != null && args.length > 0 && args[0] instanceof String) {
				connection.traceSQL((String) args[0]);
			} else if (sql != null) {
				connection.traceSQL(sql);
			}
		}
		try {
			return method.invoke(statement, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * A cached statement is reset for its next use, with its results closed; any other is closed.
	 */
	private void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		if (!cacheEnabled) {
			statement.close();
			return;
		}
		ResultSet rs = statement.getResultSet();
		if (rs != null) {
			rs.close();
		}
		((PreparedStatement) statement).clearParameters();
		statement.clearBatch();
		statement.clearWarnings();
	}
}
