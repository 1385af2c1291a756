package jeus.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J26: a small RAR (the classes of jeus.connector.jobs with their ra.xml) deployed on a DAS behind
 * the edition check, with a connector pool of min 1 and max 3 exported as eis/EchoCF in
 * domain.xml. The adapter's Work runs on the module's work manager, the factory looked up hands
 * out pooled connections, and undeploy makes the name unknown.
 */
class ConnectorJobsTest {
	@Test
	void adapterDeploysWithItsPool(@TempDir Path tmp) throws Exception {
		Path home = LauncherTest.copyHome(tmp, LauncherTest.freePort());
		Path domain = home.resolve("domains/domain1/config/domain.xml");
		Files.write(domain, new String(Files.readAllBytes(domain), "UTF-8").replace("</servers>", "</servers>\n"
				+ "<resources><external-source><connector><resource-adapter-module-id>echora</resource-adapter-module-id>"
				+ "<connection-pool><connection-pool-id>EchoPool</connection-pool-id><export-name>eis/EchoCF</export-name>"
				+ "<pooling><min>1</min><max>3</max></pooling>"
				+ "<wait-free-connection><enable-wait>true</enable-wait><wait-time>1000</wait-time></wait-free-connection>"
				+ "</connection-pool></connector></external-source></resources>").getBytes("UTF-8"));
		File rar = EJBJobsTest.jar(tmp.resolve("echora.rar"), "jeus/connector/jobs");
		Process server = EJBJobsTest.start(tmp, home, "adminServer", ConnectorJobs.class, "-Djobs.rar=" + rar);
		String out;
		try {
			out = EJBJobsTest.await(server, tmp.resolve("adminServer.out").toFile(), "JOB undeployed", 240);
		} finally {
			server.destroyForcibly();
		}
		String work = out.split("JOB work=", 2)[1].split("\n", 2)[0];
		for (String part : new String[] { "hello: ", "accepted;", "started;", "hello from echora-JCAWorkManager on ",
				" by echora-JCAWorkManager;", "completed;" })
			assertTrue(work.contains(part), part + " in " + out);
		for (String job : new String[] { "echo=e0@1", "echo=e1@2", "echo=e2@3",
				"fourth=jeus.connector.pool.ConnectionWaitTimeoutException", "again=a@2" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
	}
}
