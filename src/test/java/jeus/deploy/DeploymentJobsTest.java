package jeus.deploy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import jeus.ejb.EJBJobsTest;
import jeus.ejb.ear.api.RemoteLedger;
import jeus.launcher.LauncherTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment jobs (jeus.deploy.DeploymentJobs) in a DAS whose EJB engine is started behind
 * its edition check: an EAR of two EJB modules, deployed, called, undeployed and deployed again
 * through the DAS's application service, a remote client with the administrator's credentials
 * admitted to a role; a jar of the domain's application repository listed,
 * deployed and redeployed when it changes.
 */
class DeploymentJobsTest {
	/** A remote client in a JVM of its own that gives the administrator's name and password to its naming context. */
	public static void main(String[] args) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
		env.put(Context.PROVIDER_URL, args[0]);
		env.put(Context.SECURITY_PRINCIPAL, "administrator");
		env.put(Context.SECURITY_CREDENTIALS, "jeusadmin");
		Object ledger = new InitialContext(env).lookup("java:global/shop/ledger/LedgerBean!jeus.ejb.ear.api.RemoteLedger");
		System.out.println("ANSWER " + ((RemoteLedger) ledger).boss());
		System.exit(0);
	}

	@Test
	void applicationsDeployOnTheDomainAdminServer(@TempDir Path tmp) throws Exception {
		int port = LauncherTest.freePort();
		Path home = LauncherTest.copyHome(tmp, port);
		Path repository = Files.createDirectories(tmp.resolve("repository"));
		EJBJobsTest.jar(repository.resolve("jobs.jar"), "jeus/ejb/jobs");
		Path dd = home.resolve("domains/domain1/config/domain.xml");
		Files.write(dd, new String(Files.readAllBytes(dd), "UTF-8")
				.replace("<id>1</id>", "<id>" + (1000 + new Random().nextInt(100000)) + "</id>")
				.replace("<security-manager>", "<application-repositories><application-repository>" + repository
						+ "</application-repository></application-repositories><security-manager>")
				.replaceFirst("</listeners>", "</listeners><ejb-engine><resolution>1000</resolution></ejb-engine>")
				.getBytes("UTF-8"));
		File ear = tmp.resolve("shop.ear").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(ear))) {
			for (String module : new String[] { "lib/api", "ledger", "shop" }) {
				File jar = EJBJobsTest.jar(tmp.resolve(module.replace('/', '_') + ".jar"), "jeus/ejb/ear/" + module.replace("lib/", ""));
				out.putNextEntry(new JarEntry(module + ".jar"));
				out.write(Files.readAllBytes(jar.toPath()));
			}
		}
		Process server = EJBJobsTest.start(tmp, home, "adminServer", DeploymentJobs.class, "-Djobs.ear=" + ear,
				"-Djobs.repository=" + repository);
		File log = tmp.resolve("adminServer.out").toFile();
		String out;
		String answer;
		try {
			EJBJobsTest.await(server, log, "JOB ready", 240);
			answer = EJBJobsTest.client(home, DeploymentJobsTest.class, 60, "127.0.0.1:" + port);
			server.getOutputStream().close();
			server.waitFor(120, TimeUnit.SECONDS);
		} finally {
			server.destroyForcibly();
			out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		}
		for (String job : new String[] { "deploy=true null {}", "boss=boss true", "everyone=everyone",
				"refused=javax.ejb.EJBAccessException", "fired=1", "basket=[a]", "passivated=2", "activated=[a, passivated, b]",
				"fresh=[x]", "undeploy=true null {}", "gone", "again=true null {}", "again=boss true", "listed=true",
				"repository=true null {}", "redeployed=true", "redeployed=1" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
		assertTrue(answer.contains("ANSWER boss true"), answer + out);
	}
}
