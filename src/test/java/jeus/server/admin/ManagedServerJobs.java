package jeus.server.admin;

import java.util.Arrays;

import jeus.management.j2ee.J2EEDomain;
import jeus.server.Server;
import jeus.util.console.ServerOptionParser;

/**
 * The run class of the managed-server job tests (jobs.run of jeus.server.EjbJobsServer). On the
 * DAS: once server1 runs, prints the J2EEDomain's servers, then suspends, resumes and downs
 * server1 through ManagedServerManager; with jobs.step=start it starts server1 through the node
 * manager instead. On server1: waits until the server is shut down.
 */
public class ManagedServerJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		if (!server.isAdminServer()) {
			System.out.println("JOB managed " + server.getServerState());
			while (!server.getServerState().isShutdown())
				Thread.sleep(200);
			System.out.println("JOB shutdown");
			return;
		}
		if ("start".equals(System.getProperty("jobs.step"))) {
			try {
				ManagedServerManager.startServerWithFailedException("server1", false, false);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.out.println("JOB start=" + ManagedServerManager.getServerState("server1"));
			return;
		}
		System.out.println("JOB das ready");
		for (int i = 0; i < 900 && !ManagedServerManager.isRunning("server1"); i++)
			Thread.sleep(200);
		String[] servers = J2EEDomain.getInstance().getservers();
		Arrays.sort(servers);
		System.out.println("JOB servers=" + Arrays.toString(servers));
		System.out.println("JOB suspend=" + ManagedServerManager.suspend("server1", 10) + " " + settled("SUSPENDED"));
		System.out.println("JOB resume=" + ManagedServerManager.resume("server1") + " " + settled("RUNNING"));
		ManagedServerManager.downServer("server1", 25);
		System.out.println("JOB down=" + ManagedServerManager.getServerState("server1"));
	}

	/**
	 * server1's state on the DAS once it has been the given one for a second, or after ten seconds:
	 * server1's own reports of the states it passes through (SUSPENDING, then SUSPENDED) reach the
	 * DAS over group messages, after the call has returned and set the final state itself.
	 */
	private static String settled(String state) throws InterruptedException {
		for (int i = 0, same = 0; i < 50 && same < 5; i++, Thread.sleep(200))
			same = ManagedServerManager.getServerState("server1").toString().equals(state) ? same + 1 : 0;
		return ManagedServerManager.getServerState("server1").toString();
	}
}
