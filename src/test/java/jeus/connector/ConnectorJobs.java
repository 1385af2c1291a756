package jeus.connector;

import java.io.File;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.server.EjbJobsServer;
import jeus.server.Server;
import jeus.util.console.ServerOptionParser;

/**
 * The resource adapter jobs in the job server process: deploys the RAR given as jobs.rar on this
 * server, prints what its Work noted, takes the pool's three connections from the factory looked
 * up as eis/EchoCF, a fourth that times out, one again after a close, then undeploys and looks up
 * the name once more.
 */
public class ConnectorJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		ApplicationDeploymentDescription dd = EjbJobsServer.deploy(server, "echora", new File(System.getProperty("jobs.rar")),
				JeusModuleType.RAR);
		InitialContext ic = new InitialContext();
		Object factory = ic.lookup("eis/EchoCF");
		for (int i = 0; i < 50 && !String.valueOf(EjbJobsServer.call(factory, "work")).contains("completed"); i++)
			Thread.sleep(100);
		EjbJobsServer.job("work", factory, "work");
		Object[] connections = new Object[3];
		for (int i = 0; i < connections.length; i++) {
			connections[i] = EjbJobsServer.call(factory, "getConnection");
			EjbJobsServer.job("echo", connections[i], "echo", "e" + i);
		}
		EjbJobsServer.job("fourth", factory, "getConnection");
		EjbJobsServer.call(connections[1], "close");
		EjbJobsServer.job("again", EjbJobsServer.call(factory, "getConnection"), "echo", "a");
		DeploymentAdministrator.getInstance().undeploy(dd);
		try {
			System.out.println("JOB after=" + ic.lookup("eis/EchoCF"));
		} catch (NameNotFoundException e) {
			System.out.println("JOB undeployed");
		}
	}
}
