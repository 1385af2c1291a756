package jeus.deploy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.Server;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.util.console.ServerOptionParser;

import static jeus.server.EjbJobsServer.job;
import static jeus.server.EjbJobsServer.passivated;

/**
 * The deployment jobs, run in the job tests' DAS process: the EAR given as jobs.ear (two EJB
 * modules) is deployed through the DAS's application service and its beans called (method
 * permissions, an injected TimerService, a passivated stateful session called from a thread
 * whose context loader is not the application's), then undeployed and deployed again; after "JOB
 * ready" it waits for its input to end (a remote client calls meanwhile); then the jar in
 * the domain's application repository is listed, deployed and redeployed when it changes.
 */
public class DeploymentJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		DomainApplicationManagementService das = DomainApplicationManagementService.getInstance();
		File ear = new File(System.getProperty("jobs.ear"));
		result("deploy", das.deploy(null, description(server, null, ear.getAbsolutePath(), 0)));
		final InitialContext ic = new InitialContext();
		Object shop = ic.lookup("java:global/shop/shop/ShopBean");
		job("boss", shop, "boss");
		job("everyone", shop, "everyone");
		job("refused", shop, "secret");
		Object tick = ic.lookup("java:global/shop/shop/TickBean");
		job("timer", tick, "start");
		final Object basket = ic.lookup("java:global/shop/shop/BasketBean");
		job("basket", basket, "add", "a");
		final Object fresh = ic.lookup("java:global/shop/shop/BasketBean");
		int passivated = passivated(2);
		job("fired", tick, "fired");
		System.out.println("JOB passivated=" + passivated);
		Thread caller = new Thread() {
			public void run() {
				job("activated", basket, "add", "b");
				job("fresh", fresh, "add", "x");
			}
		};
		caller.setContextClassLoader(ClassLoader.getSystemClassLoader());
		caller.start();
		caller.join();
		result("undeploy", das.undeploy(ear.getName(), description(server, ear.getName(), null, 0)));
		try {
			ic.lookup("java:global/shop/shop/ShopBean");
		} catch (NameNotFoundException e) {
			System.out.println("JOB gone");
		}
		result("again", das.deploy(null, description(server, null, ear.getAbsolutePath(), 0)));
		job("again", ic.lookup("java:global/shop/shop/ShopBean"), "boss");
		System.out.println("JOB ready");
		System.in.read();

		List<String> ids = new ArrayList<String>();
		for (DeploymentInformation info : das.getApplications())
			ids.add(info.getApplicationID());
		System.out.println("JOB listed=" + ids.contains("jobs.jar"));
		result("repository", das.deploy("jobs.jar", description(server, "jobs.jar", null, 500)));
		Object counter = ic.lookup("java:global/jobs/CounterBean");
		File jar = new File(System.getProperty("jobs.repository"), "jobs.jar");
		jar.setLastModified(jar.lastModified() + 10000);
		Object again = counter;
		for (int i = 0; i < 100 && again.getClass().getClassLoader() == counter.getClass().getClassLoader(); i++) {
			Thread.sleep(200);
			try {
				again = ic.lookup("java:global/jobs/CounterBean");
			} catch (NameNotFoundException e) {
				// between the undeploy and the deploy of the redeployment
			}
		}
		System.out.println("JOB redeployed=" + (again.getClass().getClassLoader() != counter.getClass().getClassLoader()));
		job("redeployed", again, "next");
	}

	private static ApplicationDeploymentDescription description(Server server, String id, String path, long autoRedeploy) {
		ApplicationDeploymentDescription dd = new ApplicationDeploymentDescription();
		dd.setApplicationId(id);
		dd.setApplicationPath(path);
		dd.setServerNames(Collections.singleton(server.getServerName()));
		dd.setAutoRedeployInterval(autoRedeploy);
		return dd;
	}

	private static void result(String name, DeploymentResult result) {
		System.out.println("JOB " + name + "=" + result.isSuccessful() + " " + result.getMessage() + " "
				+ result.getFailedTargetResult());
	}
}
