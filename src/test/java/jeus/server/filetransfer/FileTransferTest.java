package jeus.server.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.LauncherTest;
import jeus.launcher.ManagedServerLaunch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * File transfer between a DAS and its managed server, both on copies of the built home: the DAS
 * (adminServer on 127.0.0.1) boots behind the EJB engine's edition check and runs FileTransferJobs;
 * server1 listens on another address ("localhost"), so that it reads the DAS's files over the
 * "FileTransfer" listener rather than from the DAS's disk.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileTransferTest {
	@TempDir
	static Path tmp;
	static final String ID = String.valueOf(1000 + new Random().nextInt(1000000));
	static int dasPort;
	static int msPort;
	static Process das;
	static File dasLog;

	/** A copy of the built home with this test's domain id and listener addresses and ports. */
	static Path home(Path dir, String description) throws IOException {
		Path home = LauncherTest.copyHome(Files.createDirectories(dir), dasPort);
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8").replace("<id>1</id>", "<id>" + ID + "</id>")
				.replace("<listen-port>" + dasPort, "<listen-address>127.0.0.1</listen-address><listen-port>" + dasPort)
				.replace("<listen-port>9936", "<listen-address>localhost</listen-address><listen-port>" + msPort)
				.replaceFirst("<description>[^<]*", "<description>" + description).getBytes("UTF-8"));
		return home;
	}

	@BeforeAll
	static void startDas() throws Exception {
		dasPort = LauncherTest.freePort();
		msPort = LauncherTest.freePort();
		Path home = home(tmp.resolve("das"), "changed on the DAS");
		das = EJBJobsTest.start(tmp, home, "adminServer", FileTransferJobs.class);
		dasLog = tmp.resolve("adminServer.out").toFile();
		EJBJobsTest.await(das, dasLog, "JOB ready", 240);
	}

	@AfterAll
	static void stopDas() throws Exception {
		if (das != null) {
			das.getOutputStream().close();
			das.waitFor(60, TimeUnit.SECONDS);
			das.destroyForcibly();
		}
	}

	static String command(Process server, File log, String line) throws Exception {
		server.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		server.getOutputStream().flush();
		return EJBJobsTest.await(server, log, "JOB done " + line.split(" ")[0], 240);
	}

	/** Runs ManagedServerLaunch for server1 of the home with the given -dasurl; answers its output. */
	static String launch(Path home, String dasUrl) throws Exception {
		String[] r = LauncherTest.run(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djeus.home=" + home, "-cp", EJBJobsTest.CLASSES + File.pathSeparator + home.resolve("lib/system/*"),
				ManagedServerLaunch.class.getName(), "-u", "administrator", "-p", "jeusadmin", "-server", "server1",
				"-dasurl", dasUrl), 120);
		assertEquals("0", r[0], r[1]);
		assertTrue(r[1].contains("COMMAND\t"), r[1]);
		return r[1];
	}

	/** J2: the managed server's launcher downloads the configuration from the DAS, or starts independent. */
	@Test
	@Order(1)
	void managedServerLauncherDownloadsTheConfigurationOrFallsBack() throws Exception {
		Path home = home(tmp.resolve("launcher"), "the sample domain");
		String out = launch(home, "127.0.0.1:" + dasPort);
		String xml = new String(Files.readAllBytes(home.resolve("domains/domain1/config/domain.xml")), "UTF-8");
		assertTrue(xml.contains("<description>changed on the DAS<"), out + xml);
		assertFalse(out.contains("\t-independent"), out);

		out = launch(home, "127.0.0.1:" + LauncherTest.freePort());
		assertTrue(out.contains("\t-independent"), out);
	}

	/**
	 * J7: two activations in a row hold both, and the history lists the current domain.xml and
	 * the copies before each activation, newest first; J11: the listener the first added is
	 * removed by a third.
	 */
	@Test
	@Order(2)
	void secondActivationKeepsTheFirst() throws Exception {
		String out = command(das, dasLog, "activate " + LauncherTest.freePort());
		String[] steps = out.split("JOB results=");
		assertEquals(4, steps.length, out);
		String[][] expected = {
				{ "JOB xml max=true queue=false extra=true", "JOB held max=45 queue=4096 extra=true",
						"JOB running max=45 extra=true listening=true" },
				{ "JOB xml max=true queue=true extra=true", "JOB held max=45 queue=2048 extra=true",
						"JOB running max=45 extra=true listening=true" },
				{ "JOB xml max=true queue=true extra=false", "JOB held max=45 queue=2048 extra=false",
						"JOB running max=45 extra=false listening=false" } };
		for (int i = 0; i < expected.length; i++)
			for (String line : expected[i])
				assertTrue(steps[i + 1].contains(line + "\n"), line + " in " + out);
		assertTrue(out.contains("JOB history=[activation 3, activation 2, activation 1, changed on the DAS]\n"), out);
	}

	/** J22: an archive deployed to server1 reaches it over the file-transfer listener, and its module starts there. */
	@Test
	@Order(3)
	void archiveReachesTheManagedServer() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("ms"));
		Path home = home(dir, "changed on the DAS");
		Process ms = EJBJobsTest.start(dir, home, "server1", FileTransferJobs.class);
		File msLog = dir.resolve("server1.out").toFile();
		try {
			EJBJobsTest.await(ms, msLog, "JOB ready", 240);
			File jar = EJBJobsTest.jar(tmp.resolve("jobs.jar"), "jeus/ejb/jobs");
			String out = command(das, dasLog, "deploy server1 " + jar);
			assertTrue(out.contains("JOB deployed=true"), out);
			try (Stream<Path> files = Files.walk(home.resolve("domains/domain1"))) {
				assertTrue(files.anyMatch(f -> f.getFileName().toString().equals("jobs.jar")), out);
			}
			String msOut = command(ms, msLog, "call java:global/jobs/GreeterBean!jeus.ejb.jobs.Greeter greet ejb");
			assertTrue(msOut.contains("JOB call=[hello ejb]\n"), msOut);
		} finally {
			ms.getOutputStream().close();
			ms.waitFor(60, TimeUnit.SECONDS);
			ms.destroyForcibly();
		}
	}
}
