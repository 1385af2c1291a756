package jeus.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

import jeus.ejb.EJBJobsTest;
import jeus.launcher.LauncherTest;
import jeus.security.util.EncryptionUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One DAS (through the job tests' server process, ServerJobs) whose accounts.xml holds a user with
 * a {base64} password as EncryptionUtil writes it, and whose domain.xml has an external resource
 * and a URL resource: the user logs in, both resources are looked up, and the MEJB system
 * application is deployed behind the EJB engine's check. A client in a JVM of its own, its naming
 * environment given to the InitialContext only, receives the naming events of a bind and an
 * unbind and counts the MBeans through the MEJB.
 */
class ServerJobsTest {
	/** The client: prints the events it receives and the MBean count that the MEJB answers. */
	public static void main(String[] args) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
		env.put(Context.PROVIDER_URL, args[0]);
		InitialContext ic = new InitialContext(env);
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		((EventContext) ic.lookup("")).addNamingListener("", EventContext.ONELEVEL_SCOPE, new NamespaceChangeListener() {
			public void objectAdded(NamingEvent e) {
				events.add("added " + e.getNewBinding().getName());
			}

			public void objectRemoved(NamingEvent e) {
				events.add("removed " + e.getOldBinding().getName());
			}

			public void objectRenamed(NamingEvent e) {
			}

			public void namingExceptionThrown(NamingExceptionEvent e) {
			}
		});
		ic.bind("jobsEvent", "x");
		ic.unbind("jobsEvent");
		for (int i = 0; i < 2; i++)
			System.out.println("EVENT " + events.poll(20, TimeUnit.SECONDS));
		Management mejb = ((ManagementHome) ic.lookup("ejb/mgmt/MEJB")).create();
		System.out.println("MBEANS " + mejb.getMBeanCount());
		System.exit(0);
	}

	@Test
	void serverJobs(@TempDir Path tmp) throws Exception {
		int port = LauncherTest.freePort();
		Path home = LauncherTest.copyHome(tmp, port);
		Path config = home.resolve("domains/domain1/config");
		replace(config.resolve("security/SYSTEM_DOMAIN/accounts.xml"), "</user>", "</user>\n    <user>\n        <name>oper</name>\n"
				+ "        <password>{base64}" + EncryptionUtil.encryptPassword("base64", "oper123") + "</password>\n    </user>");
		replace(config.resolve("domain.xml"), "</listeners>", "</listeners>\n            <external-resource><name>jobs</name>"
				+ "<class-name>jeus.server.ServerJobs$Resource</class-name><property><key>name</key><value>jobs/external</value></property>"
				+ "<property><key>value</key><value>external value</value></property></external-resource>");
		replace(config.resolve("domain.xml"), "</servers>", "</servers>\n    <resources><url-source><url-entry>"
				+ "<export-name>url/jobs</export-name><url>http://localhost/jobs</url></url-entry></url-source></resources>");
		Process server = EJBJobsTest.start(tmp, home, "adminServer", ServerJobs.class);
		File log = tmp.resolve("adminServer.out").toFile();
		String out;
		String answer;
		try {
			EJBJobsTest.await(server, log, "JOB ready", 240);
			answer = EJBJobsTest.client(home, ServerJobsTest.class, 90, "127.0.0.1:" + port);
		} finally {
			server.getOutputStream().close();
			server.waitFor(60, TimeUnit.SECONDS);
			server.destroyForcibly();
			out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		}
		for (String job : new String[] { "login=oper", "external=external value", "url=http://localhost/jobs", "servers=1 in c1=0" })
			assertTrue(out.contains("JOB " + job + "\n"), job + " in " + out);
		assertTrue(answer.contains("EVENT added jobsEvent\nEVENT removed jobsEvent\n"), answer + out);
		assertTrue(answer.matches("(?s).*MBEANS [1-9][0-9]*\n.*"), answer + out);
	}

	/** Replaces the first occurrence of the text in the file. */
	private static void replace(Path file, String text, String by) throws Exception {
		String s = new String(Files.readAllBytes(file), "UTF-8");
		int at = s.indexOf(text);
		assertTrue(at >= 0, s);
		Files.write(file, (s.substring(0, at) + by + s.substring(at + text.length())).getBytes("UTF-8"));
	}
}
