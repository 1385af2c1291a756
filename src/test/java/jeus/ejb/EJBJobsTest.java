package jeus.ejb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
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
class EJBJobsTest {
	static final Path CLASSES = Paths.get("target/test-classes").toAbsolutePath();

	/** Copies the test classes of the package directory whose names start with the prefix. */
	static void copy(Path to, String dir, String prefix) throws Exception {
		Files.createDirectories(to.resolve(dir));
		try (Stream<Path> files = Files.list(CLASSES.resolve(dir))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (f.getFileName().toString().startsWith(prefix))
					Files.copy(f, to.resolve(dir).resolve(f.getFileName()));
			}
		}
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
		copy(tmp.resolve("boot"), "jeus/ejb", "EJBJobsBootstrapper");
		copy(tmp.resolve("harness"), "jeus/server", "EjbJobsServer");
		File jar = tmp.resolve("jobs.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> files = Files.list(CLASSES.resolve("jeus/ejb/jobs"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String name = f.getFileName().toString();
				out.putNextEntry(new JarEntry(name.endsWith(".xml") ? "META-INF/" + name : "jeus/ejb/jobs/" + name));
				out.write(Files.readAllBytes(f));
			}
		}
		List<String> cmd = new ArrayList<String>(LauncherTest.serverCommand(home));
		int main = cmd.indexOf("jeus.server.admin.DomainAdminServerBootstrapper");
		cmd.set(main, EJBJobsBootstrapper.class.getName());
		cmd.add(main, "-Djobs.jar=" + jar);
		cmd.add(main, "-Djeus.classloader.append.class.path=" + tmp.resolve("harness"));
		int cp = cmd.indexOf("-classpath") + 1;
		cmd.set(cp, cmd.get(cp) + File.pathSeparator + tmp.resolve("boot"));
		File log = tmp.resolve("server.out").toFile();
		Process server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		String out = "";
		String answer;
		try {
			for (long end = System.currentTimeMillis() + 240000; !out.contains("JOB ready") && server.isAlive()
					&& System.currentTimeMillis() < end; Thread.sleep(200))
				out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(out.contains("JOB ready"), out);
			answer = LauncherTest.run(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					CLASSES + File.pathSeparator + home.resolve("lib/system/*"), EJBJobsTest.class.getName(),
					"127.0.0.1:" + port), 60)[1];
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
