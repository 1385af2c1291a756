package jeus.jdbc.management;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.ejb.EJBJobsTest;
import jeus.jdbc.connectionpool.PostgresPools;
import jeus.launcher.LauncherTest;

/**
 * A DAS whose domain.xml binds a ConnectionPoolDataSource over PostgreSQL as jdbc/ds1 (the
 * driver jar in lib/system): the pool made at the first lookup joins the server's JDBC resource
 * with its statistics and leaves it when destroyed, and the domain's JDBC service finds the name
 * bound.
 */
public class JDBCResourceStatsTest {

	/**
	 * A copy of the built home whose DAS binds, for each id given with its settings (elements of
	 * the database before its properties), a ConnectionPoolDataSource over PostgreSQL as
	 * jdbc/&lt;id&gt; with a pool of one to two connections; the driver jar is in lib/system.
	 */
	public static Path home(Path tmp, String... idsAndSettings) throws Exception {
		Path home = LauncherTest.copyHome(tmp, LauncherTest.freePort());
		Files.copy(Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				home.resolve("lib/system/postgresql.jar"));
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		String url = PostgresPools.url().replace("&", "&amp;");
		StringBuilder ids = new StringBuilder();
		StringBuilder databases = new StringBuilder();
		for (int i = 0; i < idsAndSettings.length; i += 2) {
			ids.append("<data-source>").append(idsAndSettings[i]).append("</data-source>");
			databases.append("<database><data-source-id>" + idsAndSettings[i] + "</data-source-id>"
					+ "<export-name>jdbc/" + idsAndSettings[i] + "</export-name>"
					+ "<data-source-class-name>org.postgresql.ds.PGConnectionPoolDataSource</data-source-class-name>"
					+ "<data-source-type>ConnectionPoolDataSource</data-source-type>" + idsAndSettings[i + 1]
					+ "<property><name>Url</name><type>java.lang.String</type><value>" + url + "</value></property>"
					+ "<connection-pool><pooling><min>1</min><max>2</max></pooling></connection-pool></database>");
		}
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8")
				.replaceFirst("</listeners>", "</listeners><data-sources>" + ids + "</data-sources>")
				.replace("</domain>", "<resources><data-source>" + databases + "</data-source></resources></domain>")
				.getBytes("UTF-8"));
		return home;
	}

	@Test
	void resourceStatisticsNameTheCreatedPoolAndCountAConnectionTaken(@TempDir Path tmp) throws Exception {
		Path home = home(tmp, "ds1", "");
		Process server = EJBJobsTest.start(tmp, home, "adminServer", JDBCResourceJobs.class);
		File log = tmp.resolve("adminServer.out").toFile();
		String out;
		try {
			out = EJBJobsTest.await(server, log, "JOB done", 240);
		} finally {
			server.destroyForcibly();
			server.waitFor(60, TimeUnit.SECONDS);
		}
		assertTrue(out.contains("JOB bound=true,false\n"), out);
		assertTrue(out.contains("JOB pools=ds1 taken=1; dataSources=[JEUS:"), out);
		assertTrue(out.contains("JOB pools= dataSources=[]\n"), out);
	}
}
