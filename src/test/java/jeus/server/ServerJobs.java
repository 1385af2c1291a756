package jeus.server;

import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.external.ResourceBootstrapper;
import jeus.management.JMXUtility;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.console.ServerOptionParser;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * The server side of ServerJobsTest, run by EjbJobsServer after the boot: the user "oper" of
 * accounts.xml, whose password is stored in base64, logs in; the external resource and the URL
 * resource of domain.xml are looked up; the MEJB system application is deployed; the J2EEServer
 * MBeans are counted, all and those of cluster c1, which this server is not in. Then it prints
 * "JOB ready" and waits for its input to end.
 */
public class ServerJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "oper", "oper123"));
		System.out.println("JOB login=" + SecurityCommonService.getCurrentSubject().getPrincipal().getName());
		SecurityCommonService.logout();
		InitialContext ic = new InitialContext();
		System.out.println("JOB external=" + ic.lookup("jobs/external"));
		System.out.println("JOB url=" + ic.lookup("url/jobs"));
		server.startupMEJB();
		System.out.println("JOB servers=" + JMXUtility.queryJ2EEServers(JeusJMXPropertyValues.mBeanServer, (String) null).length
				+ " in c1=" + JMXUtility.queryJ2EEServers(JeusJMXPropertyValues.mBeanServer, "c1").length);
		System.out.println("JOB ready");
		System.in.read();
	}

	/** The external resource: binds the value of its property "value" under its property "name". */
	public static class Resource implements ResourceBootstrapper {
		private Map<String, String> properties;

		public void setProperties(Map<String, String> properties) {
			this.properties = properties;
		}

		public void modifyProperties(Map<String, String> properties) {
			this.properties.putAll(properties);
		}

		public void initResources(Context context) throws NamingException {
			context.bind(properties.get("name"), properties.get("value"));
		}

		public void reconfigResources(Context context) throws NamingException {
			context.rebind(properties.get("name"), properties.get("value"));
		}

		public void destroyResources(Context context) throws NamingException {
			context.unbind(properties.get("name"));
		}
	}
}
