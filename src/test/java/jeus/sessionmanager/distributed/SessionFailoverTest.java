/*
 * Runs SessionFailoverJobs in two cluster server processes and coordinates them through log lines
 * and their standard input. The test waits until both servers have deployed and server1 has a
 * backup, sends "go" so server1 creates a Basket session with two items, and reads that session's
 * id. It then kills server1, sends the id to server2, and expects server2 to add a third item to
 * the same list.
 */
package jeus.sessionmanager.distributed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import jeus.ejb.EJBJobsTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J13: two managed servers of a cluster with the same clustered stateful bean; a session made on
 * server1 is found on server2, with its state, after server1 goes down.
 */
class SessionFailoverTest {
	@Test
	void aStatefulSessionIsFoundOnTheBackupAfterItsServerFails(@TempDir Path tmp) throws Exception {
		// Short failure detection settings, so server2 notices sooner that server1 has left.
		Path home = EJBJobsTest.clusterHome(tmp, "<gms><failure-detection-tries>2</failure-detection-tries>"
				+ "<failure-detection-timeout>1000</failure-detection-timeout></gms>");
		File jar = EJBJobsTest.jar(tmp.resolve("basket.jar"), "jeus/sessionmanager/distributed/jobs");
		File log1 = tmp.resolve("server1.out").toFile(), log2 = tmp.resolve("server2.out").toFile();
		Process server1 = EJBJobsTest.start(tmp, home, "server1", SessionFailoverJobs.class, "-Djobs.jar=" + jar);
		Process server2 = EJBJobsTest.start(tmp, home, "server2", SessionFailoverJobs.class, "-Djobs.jar=" + jar);
		try {
			EJBJobsTest.await(server1, log1, "JOB deployed", 240);
			EJBJobsTest.await(server2, log2, "JOB deployed", 240);
			// Waits until server1 has server2 as its backup, so the session created next is copied
			// there.
			EJBJobsTest.await(server1, log1, "session backup table {server1=server2", 60);
			send(server1, "go");
			String out1 = EJBJobsTest.await(server1, log1, "JOB session=", 60);
			// Offset 12 is the length of "JOB session=". The id is the rest of that line.
			String id = out1.substring(out1.indexOf("JOB session=") + 12).split("\n")[0];
			server1.destroyForcibly().waitFor();
			send(server2, id);
			String out2 = EJBJobsTest.await(server2, log2, "JOB found=", 120);
			// On failure the message includes server1's log, followed by server2's.
			assertTrue(out2.contains("JOB found=[a, b, c]\n"), new String(Files.readAllBytes(log1.toPath()), "UTF-8") + out2);
		} finally {
			server1.destroyForcibly();
			server2.destroyForcibly();
		}
	}

	/**
	 * Writes one line to the child's standard input, which the job reads with readLine.
	 */
	private static void send(Process server, String line) throws Exception {
		OutputStream in = server.getOutputStream();
		in.write((line + "\n").getBytes("UTF-8"));
		in.flush();
	}
}
