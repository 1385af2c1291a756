package jeus.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.LauncherTest;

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
		Path home = LauncherTest.copyHome(tmp, LauncherTest.freePort());
		File jar = EJBJobsTest.jar(tmp.resolve("calc.jar"), "jeus/ejb/jobs");
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		String domain = new String(Files.readAllBytes(dd), "UTF-8");
		String server1 = domain.substring(domain.lastIndexOf("<server>"), domain.lastIndexOf("</server>") + 9);
		domain = domain.replace("<id>1</id>", "<id>" + ThreadLocalRandom.current().nextInt(1000, 1000000) + "</id>")
				.replace(server1, server1.replace("9936", String.valueOf(LauncherTest.freePort()))
						+ server1.replace("server1", "server2").replace("9936", String.valueOf(LauncherTest.freePort())))
				.replace("</servers>", "</servers><clusters><cluster><name>c1</name><servers><server-name>server1</server-name>"
						+ "<server-name>server2</server-name></servers></cluster></clusters>");
		Files.write(dd, domain.getBytes("UTF-8"));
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
