package jeus.ejb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;

import jeus.ejb.jobs.RemoteGreeter;
import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A small EJB jar (the classes of jeus.ejb.jobs) deployed on a DAS whose EJB engine is started
 * behind its edition check; the server process prints what each bean answers: local calls to a
 * stateless, a stateful and a singleton (no-interface) bean, a @Startup singleton created after
 * the one it depends on, a remote call, an interceptor and
 * @PostConstruct, env-entry and @EJB injection, the rollback of a system exception, a refused
 * role, an @Asynchronous result and a @Schedule timer. A client in a JVM of its own calls the remote view
 * through the server's naming service; then the jar is undeployed.
 */
public class EJBJobsTest {
	public static final Path CLASSES = Paths.get("target/test-classes").toAbsolutePath();

	/** Copies the test classes of the package directory whose names start with the prefix. */
	public static void copy(Path to, String dir, String prefix) throws Exception {
		Files.createDirectories(to.resolve(dir));
		try (Stream<Path> files = Files.list(CLASSES.resolve(dir))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (f.getFileName().toString().startsWith(prefix))
					Files.copy(f, to.resolve(dir).resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * A copy of the built home whose domain has an id of its own and a cluster c1 of server1 and
	 * server2 (the added server on node1 too), each on a free port and with the given server
	 * settings (elements of the server after its listeners); both boot as managed servers, with the
	 * DAS or without it.
	 */
	public static Path clusterHome(Path tmp, String serverSettings) throws Exception {
		Path home = LauncherTest.copyHome(tmp, LauncherTest.freePort());
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		String xml = new String(Files.readAllBytes(dd), "UTF-8");
		int at = xml.indexOf("<name>server1</name>");
		String server1 = xml.substring(at, xml.indexOf("</server>", at) + 9).replace("</listeners>",
				"</listeners>" + serverSettings);
		String server2 = server1.replace("server1", "server2");
		xml = xml.substring(0, at) + server1.replace("9936", "" + LauncherTest.freePort()) + "\n        <server>\n            "
				+ server2.replace("9936", "" + LauncherTest.freePort()) + xml.substring(xml.indexOf("</server>", at) + 9);
		xml = xml.replace("<id>1</id>", "<id>" + (2 + new Random().nextInt(1000000)) + "</id>").replace("</servers>",
				"</servers>\n    <clusters><cluster><name>c1</name><servers><server-name>server1</server-name>"
						+ "<server-name>server2</server-name></servers></cluster></clusters>");
		Files.write(dd, xml.getBytes("UTF-8"));
		return home;
	}

	/**
	 * Starts the job tests' server process (jeus.server.EjbJobsServer) for the named server of the
	 * home: the command the launcher builds, with the given -D settings, running the static
	 * run(Server, ServerOptionParser) of the class named run (null: the EJB jobs). Its output goes
	 * to tmp/&lt;server&gt;.out.
	 */
	public static Process start(Path tmp, Path home, String serverName, Class<?> run, String... settings) throws Exception {
		copy(tmp.resolve("boot"), "jeus/ejb", "EJBJobsBootstrapper");
		copy(tmp.resolve("harness"), "jeus/server", "EjbJobsServer");
		if (run != null)
			copy(tmp.resolve("harness"), run.getPackage().getName().replace('.', '/'), run.getSimpleName());
		// a managed server's launcher is given the DAS's address (the first listener of domain.xml):
		// it takes the DAS's configuration, or the local files when no DAS answers
		String domain = new String(Files.readAllBytes(home.resolve("domains/domain1/config/domain.xml")), "UTF-8");
		String das = "127.0.0.1:" + domain.replaceFirst("(?s).*?<listen-port>(\\d+)<.*", "$1");
		List<String> cmd = new ArrayList<String>(serverName.equals("adminServer") ? LauncherTest.serverCommand(home,
				"-server", serverName) : LauncherTest.serverCommand(home, "-server", serverName, "-dasurl", das));
		int main = cmd.indexOf("jeus.server.admin.DomainAdminServerBootstrapper");
		if (main < 0) {
			main = cmd.indexOf("jeus.server.ServerBootstrapper");
			cmd.add(main++, "-Djobs.admin=false");
		}
		cmd.set(main, EJBJobsBootstrapper.class.getName());
		cmd.addAll(main, Arrays.asList(settings));
		main += settings.length;
		if (run != null)
			cmd.add(main, "-Djobs.run=" + run.getName());
		cmd.add(main, "-Djeus.classloader.append.class.path=" + tmp.resolve("harness"));
		int cp = cmd.indexOf("-classpath") + 1;
		cmd.set(cp, cmd.get(cp) + File.pathSeparator + tmp.resolve("boot"));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve(serverName + ".out").toFile()).start();
	}

	/** Runs main of the class in a client JVM of its own, with the test classes and the home's jars; answers its output. */
	public static String client(Path home, Class<?> main, long seconds, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", CLASSES + File.pathSeparator + home.resolve("lib/system/*"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		return LauncherTest.run(cmd, seconds)[1];
	}

	/** A jar of the test classes of the package directory, its .xml files under META-INF. */
	public static File jar(Path file, String dir) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file.toFile()));
				Stream<Path> files = Files.list(CLASSES.resolve(dir))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String name = f.getFileName().toString();
				out.putNextEntry(new JarEntry(name.endsWith(".xml") ? "META-INF/" + name : dir + "/" + name));
				out.write(Files.readAllBytes(f));
			}
		}
		return file.toFile();
	}

	/** Waits until the process's log holds the text (at most the given seconds, or until it ends); answers the log. */
	public static String await(Process server, File log, String text, long seconds) throws Exception {
		String out = "";
		for (long end = System.currentTimeMillis() + seconds * 1000; !out.contains(text) && server.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(200))
			out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(out.contains(text), out);
		return out;
	}

	/** A remote client in a JVM of its own: calls the remote view found through the server's naming service. */
	public static void main(String[] args) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
		env.put(Context.PROVIDER_URL, args[0]);
		Object remote = new InitialContext(env).lookup("java:global/jobs/GreeterBean!jeus.ejb.jobs.RemoteGreeter");
		System.out.println("ANSWER " + ((RemoteGreeter) remote).greet("client"));
		System.exit(0);
	}

	@Test
	void beansAnswerOnTheServer(@TempDir Path tmp) throws Exception {
		int port = LauncherTest.freePort();
		Path home = LauncherTest.copyHome(tmp, port);
		File jar = jar(tmp.resolve("jobs.jar"), "jeus/ejb/jobs");
		Process server = start(tmp, home, "adminServer", null, "-Djobs.jar=" + jar);
		File log = tmp.resolve("adminServer.out").toFile();
		String out;
		String answer;
		try {
			out = await(server, log, "JOB ready", 240);
			answer = client(home, EJBJobsTest.class, 60, "127.0.0.1:" + port);
		} finally {
			server.getOutputStream().close();
			server.waitFor(60, TimeUnit.SECONDS);
			server.destroyForcibly();
			out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		}
		assertTrue(answer.contains("ANSWER [hello client]"), answer + out);
		for (String job : new String[] { "stateless=[hello ejb]", "handler=jeus.ejb.client.RemoteBusinessObjectClientHandler",
				"remote=[hello ejb]", "stateful=[a]", "stateful=[a, b]", "stateful=[c]", "startup=[counter, startup]", "singleton=1", "singleton=2",
				"environment=hello 3", "rollback=javax.ejb.EJBException", "rollback=4",
				"refused=javax.ejb.EJBAccessException", "async=later x true" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
		assertTrue(out.contains("JOB undeployed\n"), out);
		assertTrue(out.matches("(?s).*JOB timer=[1-9].*"), out);
		assertTrue(!out.contains("Unbinding the environment"), out);
	}
}
