package jeus.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;

import jeus.deploy.DeploymentInformation;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.util.console.ServerOptionParser;

/**
 * The servers of the cluster retry test. After "JOB ready" the DAS waits for a line of input,
 * then installs the EJB jar given as jobs.jar as the application calc, deploys it to the cluster
 * c1 and prints "JOB retry=true" once its deployment information of calc says retry (for at most
 * two minutes). A managed server prints "JOB ready" after its boot. Both wait for their input to
 * end.
 */
public class ClusterRetryJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		System.out.println("JOB ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		if (server.isAdminServer()) {
			in.readLine();
			DomainApplicationManagementService das = DomainApplicationManagementService.getInstance();
			System.out.println("JOB install=" + das.install("calc", System.getProperty("jobs.jar"), false).isSuccessful());
			ApplicationDeploymentDescription dd = new ApplicationDeploymentDescription();
			dd.setApplicationId("calc");
			dd.setClusterNames(Collections.singleton("c1"));
			System.out.println("JOB deploy=" + das.deploy("calc", dd).isSuccessful());
			for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
				DeploymentInformation info = das.getApplicationInfo("calc", false);
				if (info != null && info.isRetry()) {
					System.out.println("JOB retry=true");
					break;
				}
			}
		}
		in.readLine();
	}
}
