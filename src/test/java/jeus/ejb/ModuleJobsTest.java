package jeus.ejb;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EJB modules deployed alone on a DAS (ModuleJobs in the job tests' server process): a CDI module's
 * session bean gets an application-scoped bean and a produced string injected, the interceptor
 * its beans.xml enables runs on the CDI bean and on the session bean's business method (inside
 * the bean's EJB interceptor class), and java:comp/BeanManager resolves; a stateful bean and its
 * CDI interceptor keep their state through passivation; a module with an unsatisfied injection
 * point is refused; a JTA persistence unit over a data source of
 * domain.xml (the PostgreSQL of jeus.test.pg.url) stores in container transactions and a
 * rolled-back call leaves nothing, and a second module of the same classes, with java:comp
 * names of its own, deploys and answers beside it; a managed bean is found by its java:module
 * name with its interceptor and PostConstruct run, and is unbound with its module; in an EAR of
 * the CDI module and the managed bean's module, which has no beans.xml, the beans of both answer.
 */
class ModuleJobsTest {
	@Test
	void modulesDeployedAloneGetCdiJpaAndManagedBeans(@TempDir Path tmp) throws Exception {
		String url = System.getProperty("jeus.test.pg.url");
		assertNotNull(url, "-Djeus.test.pg.url is not set; .ci/run starts PostgreSQL and sets it");
		// the unit's table, made here: a DDL statement that fails inside the container transaction
		// would abort it on PostgreSQL
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS module_jobs_item");
			st.execute("CREATE TABLE module_jobs_item (id BIGINT PRIMARY KEY, name VARCHAR(255))");
		}
		int port = LauncherTest.freePort();
		Path home = LauncherTest.copyHome(tmp, port);
		Path driver = Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.copy(driver, Files.createDirectories(home.resolve("lib/jext")).resolve(driver.getFileName()));
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8")
				.replaceFirst("</listeners>", "</listeners><ejb-engine><resolution>1000</resolution></ejb-engine>"
						+ "<data-sources><data-source>pgds</data-source></data-sources>")
				.replace("</domain>", "<resources><data-source><database><data-source-id>pgds</data-source-id>"
						+ "<export-name>pgds</export-name><data-source-class-name>org.postgresql.ds.PGConnectionPoolDataSource"
						+ "</data-source-class-name><data-source-type>ConnectionPoolDataSource</data-source-type>"
						+ "<support-xa-emulation>true</support-xa-emulation><property><name>Url</name><type>java.lang.String</type><value>" + url.replace("&", "&amp;")
						+ "</value></property></database></data-source></resources></domain>")
				.getBytes("UTF-8"));
		for (String jar : new String[] { "cdi", "unsatisfied", "jpa", "mb" })
			EJBJobsTest.jar(tmp.resolve(jar + ".jar"), "jeus/ejb/modules/" + jar);
		Files.copy(tmp.resolve("jpa.jar"), tmp.resolve("jpa2.jar"));
		try (JarOutputStream ear = new JarOutputStream(new FileOutputStream(tmp.resolve("mix.ear").toFile()))) {
			for (String jar : new String[] { "cdi", "mb" }) {
				ear.putNextEntry(new JarEntry(jar + ".jar"));
				ear.write(Files.readAllBytes(tmp.resolve(jar + ".jar")));
			}
		}
		Process server = EJBJobsTest.start(tmp, home, "adminServer", ModuleJobs.class, "-Djobs.dir=" + tmp);
		File log = tmp.resolve("adminServer.out").toFile();
		String out;
		try {
			out = EJBJobsTest.await(server, log, "JOB done", 240);
		} finally {
			server.waitFor(30, TimeUnit.SECONDS);
			server.destroyForcibly();
		}
		for (String job : new String[] { "cdi=[intercepted produced intercepted count 1 1]",
				"cdi=[intercepted produced intercepted count 2 1]", "tally=[a, call 1]",
				"tally=[a, passivated, b, call 2]",
				"unsatisfied=true", "persist=null", "found=first", "rollback=javax.ejb.EJBException", "rolledBack=null",
				"secondModule=first", "firstModule=first", "deployedAgain=JeusDeploymentException", "firstKept=first",
				"managedBean=3 [postConstruct, intercepted add, add, intercepted calls]", "managedBeanUnbound",
				"earCdi=[intercepted produced intercepted count 1 1]",
				"earManagedBean=3 [postConstruct, intercepted add, add, intercepted calls]" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
	}
}
