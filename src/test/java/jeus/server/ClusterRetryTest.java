package jeus.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jeus.ejb.EJBJobsTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20, the cluster retry: an EJB jar installed and deployed to cluster c1 while its member server1
 * runs and server2 is down. server2's boot-time distribution of it fails (its EJB engine starts
 * after the boot), and server2 registers the retry with the DAS, whose deployment information of
 * the application then says retry.
 */
class ClusterRetryTest {
	@Test
	void failedBootDistributionRegistersTheRetryWithTheDas(@TempDir Path tmp) throws Exception {
		Path home = EJBJobsTest.clusterHome(tmp, "");
		File jar = EJBJobsTest.jar(tmp.resolve("calc.jar"), "jeus/ejb/jobs");
		List<Process> servers = new ArrayList<Process>();
		try {
			Process das = EJBJobsTest.start(tmp, home, "adminServer", ClusterRetryJobs.class, "-Djobs.jar=" + jar);
			servers.add(das);
			EJBJobsTest.await(das, tmp.resolve("adminServer.out").toFile(), "JOB ready", 240);
			servers.add(0, EJBJobsTest.start(tmp, home, "server1", ClusterRetryJobs.class));
			EJBJobsTest.await(servers.get(0), tmp.resolve("server1.out").toFile(), "JOB ready", 240);
			das.getOutputStream().write("deploy\n".getBytes("UTF-8"));
			das.getOutputStream().flush();
			String out = EJBJobsTest.await(das, tmp.resolve("adminServer.out").toFile(), "JOB deploy=", 120);
			assertTrue(out.contains("JOB install=true"), out);
			servers.add(0, EJBJobsTest.start(tmp, home, "server2", ClusterRetryJobs.class));
			out = EJBJobsTest.await(servers.get(0), tmp.resolve("server2.out").toFile(), "JOB ready", 240);
			EJBJobsTest.await(das, tmp.resolve("adminServer.out").toFile(), "JOB retry=true", 120);
			assertFalse(out.contains("[SERVER:310]"), out);
		} finally {
			for (Process p : servers) {
				p.getOutputStream().close();
				p.waitFor(30, TimeUnit.SECONDS);
				p.destroyForcibly();
			}
		}
	}
}
