package jeus.jdbc.management;

import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCStats;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jeus.management.JMXUtility;
import jeus.server.Server;
import jeus.server.service.admin.DomainJDBCResourceService;
import jeus.util.console.ServerOptionParser;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * Run in the job tests' server process: takes a connection from the data source jdbc/ds1 of
 * domain.xml, prints what the server's JDBCResource MBean tells of its pools before and after
 * the pool is destroyed, and whether the domain's JDBC service finds jdbc/ds1 bound.
 */
public class JDBCResourceJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		String name = server.getServerName();
		DomainJDBCResourceService domain = DomainJDBCResourceService.getInstance();
		System.out.println("JOB bound=" + domain.isBound("jdbc/ds1", name) + "," + domain.isBound("jdbc/none", name));
		((DataSource) new InitialContext().lookup("jdbc/ds1")).getConnection().close();
		MBeanServer mbs = JeusJMXPropertyValues.mBeanServer;
		ObjectName resource = JMXUtility.queryJDBCResourceInternal(mbs, name);
		print(mbs, resource);
		mbs.invoke(resource, "destroyConnectionPool", new Object[] { "ds1" }, new String[] { String.class.getName() });
		print(mbs, resource);
		System.out.println("JOB done");
	}

	private static void print(MBeanServer mbs, ObjectName resource) throws Exception {
		StringBuilder pools = new StringBuilder();
		for (JDBCConnectionPoolStats pool : ((JDBCStats) mbs.getAttribute(resource, "stats")).getConnectionPools()) {
			pools.append(ObjectName.getInstance(pool.getJdbcDataSource()).getKeyProperty("name")).append(" taken=")
					.append(pool.getWaitTime().getCount()).append(";");
		}
		System.out.println("JOB pools=" + pools + " dataSources="
				+ Arrays.toString((String[]) mbs.getAttribute(resource, "jdbcDataSources")));
	}
}
