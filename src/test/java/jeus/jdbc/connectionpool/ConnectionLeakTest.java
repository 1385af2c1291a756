package jeus.jdbc.connectionpool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.ejb.EJBJobsTest;
import jeus.jdbc.management.JDBCResourceStatsTest;

/**
 * J23 leaks: a DAS whose action on a resource leak is Warning (the default) binds jdbc/ds1, whose
 * own action is AutoClose, and jdbc/ds2, with none; a stateless bean of a deployed module
 * (ConnectionLeakJobs in the job tests' server process) returns a connection it left open or
 * closed.
 */
class ConnectionLeakTest {

	/**
	 * The pool's own action (AutoClose) wins over the server's (Warning), which a pool without
	 * one takes; a handle closed in the method is not a leak.
	 */
	@Test
	void connectionLeftOpenByABeanMethodIsClosedUnderAutoCloseAndOnlyReportedUnderWarning(@TempDir Path tmp) throws Exception {
		Path home = JDBCResourceStatsTest.home(tmp, "ds1", "<action-on-connection-leak>AutoClose</action-on-connection-leak>",
				"ds2", "");
		File jar = EJBJobsTest.jar(tmp.resolve("leak.jar"), "jeus/jdbc/connectionpool/leak");
		Process server = EJBJobsTest.start(tmp, home, "adminServer", ConnectionLeakJobs.class, "-Djobs.jar=" + jar);
		String out;
		try {
			out = EJBJobsTest.await(server, tmp.resolve("adminServer.out").toFile(), "JOB done", 240);
		} finally {
			server.destroyForcibly();
			server.waitFor(60, TimeUnit.SECONDS);
		}
		for (String job : new String[] { "leaked ds1 closed=true reported=true idle=1",
				"leaked ds2 closed=false reported=true idle=0", "closed ds2 closed=true reported=false idle=1" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
	}
}
