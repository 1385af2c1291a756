package jeus.sessionmanager.distributed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;

import javax.naming.InitialContext;

import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.ejb.EJBEngine;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.server.EjbJobsServer;
import jeus.server.Server;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.console.ServerOptionParser;

/**
 * The run of SessionFailoverTest's servers: each deploys the jar of jobs.jar as "basket" and
 * waits for a line. On server1 a Basket session then gets two items and its id is printed; on
 * server2, once server1 has left the cluster, a call for the session of that id adds a third.
 */
public class SessionFailoverJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		EjbJobsServer.deploy(server, "basket", new File(System.getProperty("jobs.jar")), JeusModuleType.EJB);
		System.out.println("JOB deployed");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = in.readLine();
		if (server.getServerName().equals("server1")) {
			Object basket = new InitialContext().lookup("java:global/basket/BasketBean");
			EjbJobsServer.call(basket, "add", "a");
			EjbJobsServer.call(basket, "add", "b");
			System.out.println("JOB session=" + ((BusinessObjectHandler) Proxy.getInvocationHandler(basket))._getSessionID());
			in.readLine();
		} else {
			while (JEUSGroupManagementService.getJeusClusterGMS().getCurrentCoreMembers().contains("server1"))
				Thread.sleep(200);
			Object basket = EJBEngine.getContainer("basket", "BasketBean").getBusinessObjectHandler(line)
					.getClientProxy("jeus.sessionmanager.distributed.jobs.Basket");
			EjbJobsServer.job("found", basket, "add", "c");
		}
	}
}
