package jeus.ejb.embeddable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.embeddable.EJBContainer;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Java SE caller in a JVM of its own, with the built jars and a module directory of its own on
 * its class path, creates the embeddable EJB container through the standard API, calls the
 * module's stateless bean by its java:global name and closes the container.
 */
class StandaloneEJBContainerProviderTest {
	public static void main(String[] args) throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(EJBContainer.MODULES, new File(args[0]));
		EJBContainer container = EJBContainer.createEJBContainer(properties);
		Object bean = container.getContext().lookup("java:global/echo/EchoBean");
		System.out.println("ANSWER " + bean.getClass().getMethod("echo", String.class).invoke(bean, "embedded"));
		container.close();
		System.out.println("CLOSED");
		System.exit(0);
	}

	@Test
	void callerRunsABeanInTheEmbeddableContainer(@TempDir Path tmp) throws Exception {
		Path module = tmp.resolve("module");
		EJBJobsTest.copy(module, "jeus/ejb/embeddable/module", "");
		Files.createDirectories(module.resolve("META-INF"));
		Files.move(module.resolve("jeus/ejb/embeddable/module/ejb-jar.xml"), module.resolve("META-INF/ejb-jar.xml"));
		EJBJobsTest.copy(tmp.resolve("caller"), "jeus/ejb/embeddable", getClass().getSimpleName());
		File log = tmp.resolve("caller.out").toFile();
		Process caller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				LauncherTest.HOME.resolve("lib/system/*") + File.pathSeparator + tmp.resolve("caller") + File.pathSeparator + module,
				getClass().getName(), module.toString()).directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = caller.waitFor(120, TimeUnit.SECONDS);
		caller.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(ended && caller.exitValue() == 0, out);
		assertTrue(out.contains("ANSWER echo embedded\n") && out.contains("CLOSED"), out);
	}
}
