package jeus.server.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.JeusMessage_Launcher;
import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DAS and its managed server server1, booted behind the licence check from a copy of the built
 * home (a domain id and ports of their own): the DAS's ManagedServerManager suspends, resumes and
 * downs server1, and the J2EEDomain lists both servers before; and the DAS starts server1
 * through the Java node manager of node1, whose start script stops at the licence check.
 */
class ManagedServerManagerTest {
	/** A copy of the home whose DAS listens on the port, server1 on another free port, in a domain of its own. */
	static Path home(Path tmp, int port) throws Exception {
		Path home = LauncherTest.copyHome(tmp, port);
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8").replace("<id>1</id>", "<id>" + (2 + new Random().nextInt(1 << 20)) + "</id>")
				.replace("<listen-port>9936<", "<listen-port>" + LauncherTest.freePort() + "<").getBytes("UTF-8"));
		return home;
	}

	@Test
	void dasSuspendsResumesAndDownsServer1(@TempDir Path tmp) throws Exception {
		int port = LauncherTest.freePort();
		Path home = home(tmp, port);
		Process das = EJBJobsTest.start(tmp, home, "adminServer", ManagedServerJobs.class);
		Process server1 = null;
		File dasLog = tmp.resolve("adminServer.out").toFile();
		File log = tmp.resolve("server1.out").toFile();
		String out;
		try {
			EJBJobsTest.await(das, dasLog, "JOB das ready", 240);
			server1 = EJBJobsTest.start(tmp, home, "server1", ManagedServerJobs.class);
			out = EJBJobsTest.await(das, dasLog, "JOB down=", 300);
			assertTrue(server1.waitFor(60, TimeUnit.SECONDS), new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		} finally {
			das.destroyForcibly();
			if (server1 != null)
				server1.destroyForcibly();
		}
		String managed = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(out.matches("(?s).*JOB servers=\\[[^\\n]*name=adminServer[^\\n]*name=server1.*"), out);
		for (String job : new String[] { "suspend=true SUSPENDED", "resume=true RUNNING", "down=SHUTDOWN" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
		assertTrue(managed.contains("JOB shutdown\n") && !managed.contains("InterruptedException"), managed);
	}

	@Test
	void dasStartsServer1ThroughTheNodeManager(@TempDir Path tmp) throws Exception {
		int port = LauncherTest.freePort();
		Path home = home(tmp, port);
		int nodePort = LauncherTest.freePort();
		Path nodes = home.resolve("domains/nodes.xml");
		Files.write(nodes, new String(Files.readAllBytes(nodes), "UTF-8").replace("<port>7730<", "<port>" + nodePort + "<").getBytes("UTF-8"));
		File nodeLog = tmp.resolve("nodemanager.out").toFile();
		Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djeus.home=" + home,
				"-cp", home.resolve("lib/system/*").toString(), "jeus.nodemanager.JeusNodeManager", String.valueOf(nodePort))
				.redirectErrorStream(true).redirectOutput(nodeLog).start();
		Process das = EJBJobsTest.start(tmp, home, "adminServer", ManagedServerJobs.class, "-Djobs.step=start");
		String out;
		try {
			out = EJBJobsTest.await(das, tmp.resolve("adminServer.out").toFile(), "JOB start=", 300);
		} finally {
			das.destroyForcibly();
			node.destroyForcibly();
		}
		String script = new String(Files.readAllBytes(nodeLog.toPath()), "UTF-8");
		assertTrue(out.contains("JOB start=FAILED\n"), out);
		assertTrue(script.contains(JeusMessage_Launcher._80_MSG), script + out);
	}
}
