package jeus.jdbc.connectionpool;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.InitialContext;

import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.server.EjbJobsServer;
import jeus.server.ResourceLeakManager;
import jeus.server.Server;
import jeus.util.console.ServerOptionParser;
import jeus.util.logging.JeusLogger;

/**
 * Run in the job tests' server process: deploys the EJB jar given as jobs.jar (the stateless
 * LeakBean) and prints, for each call of the bean, whether the connection it returns is closed,
 * whether the server reported it as left open, and the idle connections of its pool then.
 */
public class ConnectionLeakJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		final List<Object> reported = new CopyOnWriteArrayList<Object>();
		JeusLogger.getLogger(ResourceLeakManager.resourceLeakManagerLoggerName).addHandler(new Handler() {
			public void publish(LogRecord record) {
				reported.add(record.getParameters()[0]);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		EjbJobsServer.deploy(server, "leak", new File(System.getProperty("jobs.jar")), JeusModuleType.EJB);
		Object bean = new InitialContext().lookup("java:global/leak/LeakBean");
		job(bean, "leaked", "ds1", false, reported);
		job(bean, "leaked", "ds2", false, reported);
		job(bean, "closed", "ds2", true, reported);
		System.out.println("JOB done");
	}

	private static void job(Object bean, String job, String dataSource, boolean close, List<Object> reported) throws Exception {
		Connection connection = (Connection) EjbJobsServer.call(bean, "connection", "jdbc/" + dataSource, close);
		System.out.println("JOB " + job + " " + dataSource + " closed=" + connection.isClosed() + " reported="
				+ reported.remove(connection) + " idle="
				+ ConnectionPoolManager.getConnectionPool(dataSource).getConnectionPoolStatistics().getNumberOfIdleConnections());
	}
}
