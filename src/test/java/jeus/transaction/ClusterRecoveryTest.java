/*
 * Runs ClusterRecoveryJobs in two cluster server processes with automatic recovery, against the
 * PostgreSQL database at jeus.test.pg.url. server2 inserts a unique value through two branches and
 * halts inside the commit of the first. The test then polls the j28 table until both rows with
 * that value appear, which only server1's recovery can produce.
 */
package jeus.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jeus.ejb.EJBJobsTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J28: two managed servers of a cluster with automatic recovery; server2 halts inside the commit
 * of a transaction over two PostgreSQL branches, and server1 commits them from server2's log.
 */
class ClusterRecoveryTest {
	@Test
	void theOtherMemberCommitsTheBranchesOfAHaltedOne(@TempDir Path tmp) throws Exception {
		String url = System.getProperty("jeus.test.pg.url");
		// A fresh value, so rows left by earlier runs are not counted.
		String value = UUID.randomUUID().toString();
		try (Connection con = DriverManager.getConnection(url)) {
			// The table is created only if it is missing and is kept across runs. Counting by
			// value keeps runs apart.
			con.createStatement().execute("create table if not exists j28 (v varchar(40))");
		}
		Path home = EJBJobsTest.clusterHome(tmp, "<gms><failure-detection-tries>2</failure-detection-tries>"
				+ "<failure-detection-timeout>1000</failure-detection-timeout></gms>"
				+ "<tm-config><automatic-recovery>true</automatic-recovery></tm-config>");
		// The folder that holds the driver jar is passed to the servers through
		// jeus.classloader.append.dirs so they can load the driver.
		String driver = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParent();
		String[] settings = { "-Djeus.test.pg.url=" + url, "-Djobs.value=" + value, "-Djeus.classloader.append.dirs=" + driver };
		Process server1 = EJBJobsTest.start(tmp, home, "server1", ClusterRecoveryJobs.class, settings), server2 = null;
		try {
			// server1 must be ready first, because server2 starts its transaction only once it
			// sees server1 in the cluster.
			EJBJobsTest.await(server1, tmp.resolve("server1.out").toFile(), "JOB ready", 240);
			server2 = EJBJobsTest.start(tmp, home, "server2", ClusterRecoveryJobs.class, settings);
			// server2 must exit by itself, through the halt in commit, within 240 s.
			assertTrue(server2.waitFor(240, TimeUnit.SECONDS));
			String out2 = new String(Files.readAllBytes(tmp.resolve("server2.out")), "UTF-8");
			// "JOB commit" without "JOB ready" shows the process stopped inside the commit.
			assertTrue(out2.contains("JOB commit") && !out2.contains("JOB ready"), out2);
			int rows = 0;
			// Checks every 500 ms for up to 120 s until both branches' rows are visible.
			for (long end = System.currentTimeMillis() + 120000; rows < 2 && System.currentTimeMillis() < end; Thread.sleep(500))
				rows = count(url, value);
			assertEquals(2, rows, new String(Files.readAllBytes(tmp.resolve("server1.out")), "UTF-8"));
		} finally {
			server1.destroyForcibly();
			if (server2 != null)
				server2.destroyForcibly();
		}
	}

	/**
	 * Counts only the rows that carry this run's value.
	 */
	private static int count(String url, String value) throws Exception {
		try (Connection con = DriverManager.getConnection(url);
				PreparedStatement st = con.prepareStatement("select count(*) from j28 where v = ?")) {
			st.setString(1, value);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
