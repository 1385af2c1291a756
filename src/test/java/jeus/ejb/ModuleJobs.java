package jeus.ejb;

import static jeus.server.EjbJobsServer.deploy;
import static jeus.server.EjbJobsServer.job;
import static jeus.server.EjbJobsServer.passivated;

import java.io.File;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.server.Server;
import jeus.util.console.ServerOptionParser;

/**
 * The jobs of EJB modules deployed alone (the jars in the directory jobs.dir): CDI injection and
 * an enabled interceptor, a stateful bean passivated with its CDI interceptor's state, an
 * unsatisfied injection point refused, a JTA persistence unit in container transactions
 * (deployed twice, as jpa and jpa2; a second jpa is refused and the first kept), a managed bean found by its java:module name; an EAR
 * (mix.ear) of the cdi module and the mb module, which has no beans.xml.
 */
public class ModuleJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		File dir = new File(System.getProperty("jobs.dir"));
		InitialContext ic = new InitialContext();
		deploy(server, "cdi", new File(dir, "cdi.jar"), JeusModuleType.EJB);
		Object cdi = ic.lookup("java:global/cdi/CdiBean");
		job("cdi", cdi, "answer");
		job("cdi", cdi, "answer");
		Object tally = ic.lookup("java:global/cdi/Tally");
		job("tally", tally, "add", "a");
		passivated(1);
		job("tally", tally, "add", "b");
		try {
			deploy(server, "unsatisfied", new File(dir, "unsatisfied.jar"), JeusModuleType.EJB);
			System.out.println("JOB unsatisfied=deployed");
		} catch (Exception e) {
			e.printStackTrace(System.out);
			Throwable t = e;
			while (t.getCause() != null && !String.valueOf(t.getMessage()).contains("WELD-001408"))
				t = t.getCause();
			System.out.println("JOB unsatisfied=" + String.valueOf(t.getMessage()).contains("WELD-001408"));
		}

		deploy(server, "jpa", new File(dir, "jpa.jar"), JeusModuleType.EJB);
		Object store = ic.lookup("java:global/jpa/ItemStore");
		job("persist", store, "add", 1L, "first");
		job("found", store, "find", 1L);
		job("rollback", store, "addAndFail", 2L, "second");
		job("rolledBack", store, "find", 2L);
		deploy(server, "jpa2", new File(dir, "jpa2.jar"), JeusModuleType.EJB);
		job("secondModule", ic.lookup("java:global/jpa2/ItemStore"), "find", 1L);
		job("firstModule", store, "find", 1L);
		try {
			deploy(server, "jpa", new File(dir, "jpa.jar"), JeusModuleType.EJB);
		} catch (Exception e) {
			System.out.println("JOB deployedAgain=" + e.getClass().getSimpleName());
		}
		job("firstKept", store, "find", 1L);

		ApplicationDeploymentDescription mb = deploy(server, "mb", new File(dir, "mb.jar"), JeusModuleType.EJB);
		job("managedBean", ic.lookup("java:global/mb/CalcUser"), "use");
		DeploymentAdministrator.getInstance().undeploy(mb);
		try {
			ic.lookup("java:module/Calc");
		} catch (NameNotFoundException e) {
			System.out.println("JOB managedBeanUnbound");
		}
		deploy(server, "mix", new File(dir, "mix.ear"), JeusModuleType.EAR);
		job("earCdi", ic.lookup("java:global/mix/cdi/CdiBean"), "answer");
		job("earManagedBean", ic.lookup("java:global/mix/mb/CalcUser"), "use");
		System.out.println("JOB done");
	}
}
