package jeus.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;
import jeus.util.message.JeusMessage_EJB8;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAS launch of the README, run from the home that the build assembles (target/home).
 */
public class LauncherTest {
	public static final Path HOME = Paths.get("target/home").toAbsolutePath();

	/** Runs the command for at most the given time; returns its exit status and output. */
	public static String[] run(List<String> command, long seconds) throws Exception {
		File log = File.createTempFile("launcher", ".out");
		log.deleteOnExit();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		p.getOutputStream().close();
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(ended, out);
		return new String[] { String.valueOf(p.exitValue()), out };
	}

	@Test
	void stopsWithTheLicenceMessage() throws Exception {
		String[] r = run(Arrays.asList(HOME.resolve("bin/startDomainAdminServer").toString(),
				"-u", "administrator", "-p", "jeusadmin"), 60);
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].contains(JeusMessage_Launcher._80_MSG), r[1]);
	}

	/** The command that the launcher builds for the DAS (or the server named by -server in args) of the home given as -Djeus.home. */
	public static List<String> serverCommand(Path home, String... args) throws Exception {
		String cp = Paths.get(LauncherTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				+ File.pathSeparator + home.resolve("lib/system/*");
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "-Djeus.home=" + home, "-cp", cp, LauncherTest.class.getName(), "-u", "administrator", "-p", "jeusadmin"));
		command.addAll(Arrays.asList(args));
		String[] r = run(command, 60);
		assertEquals("0", r[0], r[1]);
		return Arrays.asList(r[1].substring(r[1].indexOf("COMMAND\t") + 8).split("\n")[0].split("\t"));
	}

	/**
	 * What Launcher.start does after the licence check, up to the command it spawns; prints it on
	 * one line. With -dasurl, that of a managed server's launcher (ManagedServerLaunch).
	 */
	public static void main(String[] args) throws Exception {
		if (Arrays.asList(args).contains("-dasurl")) {
			ManagedServerLaunch.main(args);
			return;
		}
		Launcher launcher = new Launcher();
		LauncherOptionParser options = new LauncherOptionParser();
		options.checkArgumentsAndSetValues(args);
		launcher.launcherContext = new LauncherContextImpl();
		DomainContext domain = launcher.launcherContext.createDomainContext(null, null);
		JeusEnvironment.init(launcher.launcherContext, JeusEnvironment.ContextType.LauncherContext);
		launcher.domainName = domain.getName();
		options.addServerArg("domain", launcher.domainName);
		launcher.domainTypeMaker = new JEUSDomainDescriptorFile(new ConfigFile(domain.getConfigDirPath(), true));
		options.addServerArg("u", options.getUsername());
		options.addServerArg("p", options.getPassword());
		launcher.serverName = launcher.readDescriptor(options);
		options.addServerArg("server", launcher.serverName);
		launcher.des.setServerInfo(launcher.serverName);
		launcher.launcherContext.setServerName(launcher.serverName);
		ServerProcessCommandBuilder builder = new ServerProcessCommandBuilder(launcher.domainName, launcher.isAdminServer());
		builder.build(launcher.des).addAll(options.getServerArgs());
		System.out.println("COMMAND\t" + String.join("\t", builder.getCommandArray()));
	}

	@Test
	void buildsTheAdminServerCommand() throws Exception {
		List<String> cmd = serverCommand(HOME);
		String line = String.join(" ", cmd);
		assertTrue(cmd.indexOf("jeus.server.admin.DomainAdminServerBootstrapper") > cmd.indexOf("-classpath"), line);
		assertEquals(HOME.resolve("lib/system/bootstrap.jar").toString(), cmd.get(cmd.indexOf("-classpath") + 1));
		assertTrue(cmd.contains("-Djeus.home=" + HOME), line);
		assertTrue(cmd.contains("--add-opens=java.base/java.io=ALL-UNNAMED"), line);
		assertTrue(cmd.contains("--add-opens=java.base/java.lang=ALL-UNNAMED"), line);
		assertTrue(line.contains("-domain domain1") && line.contains("-server adminServer")
				&& line.contains("-u administrator -p jeusadmin"), line);
	}

	/** A copy of the built home in tmp whose DAS listens on the given port. */
	public static Path copyHome(Path tmp, int port) throws IOException {
		Path home = tmp.resolve("home");
		try (Stream<Path> files = Files.walk(HOME)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, home.resolve(HOME.relativize(f).toString()));
		}
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8")
				.replace("<listen-port>9736<", "<listen-port>" + port + "<").getBytes("UTF-8"));
		return home;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The spawned DAS, on a copy of the home: listener, MBean server, naming, JMX export, ORB,
	 * then the EJB engine's edition check ends the boot; the process exits with 1, its port and
	 * server lock free.
	 */
	@Test
	void adminServerBootsUpToTheEditionCheck(@TempDir Path tmp) throws Exception {
		int port = freePort();
		Path home = copyHome(tmp, port);
		String[] r = run(serverCommand(home), 180);
		String out = r[1];
		assertEquals("1", r[0], out);
		for (String step : new String[] { "[NET:2]", "[JMX:JMX_46]", "[JNSSERVER:22]", "[JMX:JMX_51]", "[CORBA:1002]",
				JeusMessage_EJB8._5195_MSG, "973630error" })
			assertTrue(out.contains(step), step + " in " + out);
		assertTrue(out.contains(":" + port + "]"), out);
		new ServerSocket(port).close();
		File lock = home.resolve("domains/domain1/servers/adminServer/.workspace/tmp/adminServer.lck").toFile();
		try (RandomAccessFile f = new RandomAccessFile(lock, "rw")) {
			assertTrue(f.getChannel().tryLock() != null);
		}
	}
}
