/*
 * Runs an optional initialization SQL statement on a freshly obtained physical JDBC connection.
 * executeInitSqlOnDemand reads the SQL and the keep-handle-open flag from the pool settings and
 * skips blank SQL. executeInitSql runs the statement in auto-commit mode, then releases the result
 * set, the statement and the handle in that order. Any failure destroys the physical connection
 * and is rethrown as a JeusSQLException.
 */
package jeus.jdbc.connectionpool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

public abstract class AbstractJDBCPhysicalConnectionFactory {

    private JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");

    /**
     * Does nothing when the pool has no init SQL, either null or the empty string; otherwise it
     * delegates with the pool's keep-handle-open setting.
     */
    protected void executeInitSqlOnDemand(JDBCPhysicalConnection phyConn, JDBCConnectionPoolInfo poolInfo) throws SQLException {

        String initSql = poolInfo.getInitSql();
        if (initSql == null || initSql.equals("")) {
            return;
        }

        executeInitSql(phyConn, initSql, poolInfo.isKeepConnectionHandleOpen());
        return;
    }

    /**
     * The first failure is kept in throwable rather than thrown at once, so cleanup can finish
     * before the single rethrow at the end.
     */
    private void executeInitSql(JDBCPhysicalConnection phyConn, String initsql, boolean keepConnectionHandleOpen) throws SQLException {

        Throwable throwable = null;
        Connection connectionHandle = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Defaults to false, so if getAutoCommit itself throws, the restore step below sets
        // auto-commit to false.
        boolean autoCommit = false;

        boolean isResultSet;
        try {
            connectionHandle = phyConn.getConnection(null, null);
            autoCommit = connectionHandle.getAutoCommit();
            // Forces auto-commit so the init SQL takes effect immediately without an explicit
            // commit; the caller's setting is restored afterwards.
            connectionHandle.setAutoCommit(true);
            ps = connectionHandle.prepareStatement(initsql);
            // execute() is used instead of executeQuery/executeUpdate so that any kind of SQL is
            // accepted; true means it produced a result set, which is only fetched so it can be
            // closed.
            isResultSet = ps.execute();
            if (isResultSet) {
                rs = ps.getResultSet();
            }

            logger.log(JeusMessage_JDBC._379_LEVEL, JeusMessage_JDBC._379, phyConn);

        } catch (Throwable th) {
            throwable = th;
        }

        // Close errors on the result set and statement are ignored so they cannot hide the outcome
        // of the SQL itself.
        if (rs != null) {
            try {
                rs.close();
            } catch (Throwable ig) {
            }
        }

        if (ps != null) {
            try {
                ps.close();
            } catch (Throwable ig) {
            }
        }

        if (connectionHandle != null) {
            try {
                // The original auto-commit mode is restored on the handle before it is released or
                // kept.
                connectionHandle.setAutoCommit(autoCommit);

                // The handle stays open only when the SQL succeeded and the pool asks to keep it;
                // after a failure it is always closed.
                if (throwable != null || !keepConnectionHandleOpen) {
                    phyConn.closeConnectionHandle();
                }
            } catch (Throwable th) {
                // A cleanup error is reported only when the SQL itself succeeded; otherwise the
                // original cause is kept.
                if (throwable == null) {
                    throwable = th;
                }
            }
        }

        if (throwable != null) {
            try {
                // A connection whose init SQL failed is destroyed rather than returned to use;
                // errors during destroy are swallowed so the wrapped original cause still reaches
                // the caller.
                phyConn.destroy();
            } catch (Throwable th) {

            }

            throw new JeusSQLException(JeusMessageBundles.getMessage(JeusMessage_JDBC._380), throwable);
        }
    }
}
