/*
 * Runs a two-member group, "das" and "ms1", each in its own child JVM started through main, and
 * reads their standard output. Background reader threads copy each child's output into a list,
 * which awaitLine polls by prefix. The DAS must print STARTED before ms1 is launched. The test
 * then checks the JOIN lines each member prints for the other and the RUNNING message ms1 sends to
 * the DAS. Finally it kills ms1 and waits for the DAS to report its FAILURE.
 */
package jeus.gms.shoal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.enterprise.ee.cms.core.ServiceProviderConfigurationKeys;
import com.sun.enterprise.mgmt.ConfigConstants;
import com.sun.enterprise.mgmt.transport.grizzly.GrizzlyConfigConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.gms.shoal.transport.JeusConfigConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Shoal keeps one member of a group per JVM and needs java.io opened to it, so both members run in
 * child JVMs (main below); the second one is killed to make it fail.
 */
class JeusGMSImplTest {
    /**
     * Both child JVMs use this group name, which is what puts them in one group.
     */
    private static final String GROUP = "domain1_7";

    @Test
    @Timeout(120)
    void membersSeeEachOtherJoinAndTheFailureOfAKilledOne() throws Exception {
        // Each member binds only its own port but lists both ports for discovery, so both numbers
        // are chosen before either child starts.
        int dasPort = freePort(), msPort = freePort();
        // The reader threads append to these lists while the test thread iterates them in
        // awaitLine, so they need a list that tolerates concurrent writes during iteration.
        List<String> dasOut = new CopyOnWriteArrayList<String>(), msOut = new CopyOnWriteArrayList<String>();
        // ms stays null until it is launched, which lets the finally block tell whether there is a
        // second process to kill.
        Process das = member(dasOut, "das", dasPort, msPort), ms = null;
        try {
            // awaitLine returns null after about 30 seconds without a match, so a DAS that never
            // starts fails here instead of hanging.
            assertEquals("STARTED", awaitLine(dasOut, "STARTED"));
            ms = member(msOut, "ms1", dasPort, msPort);
            // substring(4) drops the "PID " prefix and keeps only the process id that main
            // printed.
            String dasPid = awaitLine(dasOut, "PID").substring(4), msPid = awaitLine(msOut, "PID").substring(4);
            // The JOIN line holds the member token, the base port from the join notification, and
            // the PROCESS_ID tag from that member's advertisement. The DAS should therefore see
            // 9737 and ms1's own pid.
            assertEquals("JOIN ms1 9737 " + msPid, awaitLine(dasOut, "JOIN ms1"));
            assertEquals("JOIN das 9736 " + dasPid, awaitLine(msOut, "JOIN das"));
            // ms1 sends this message only after it has seen the DAS join, so this also shows the
            // direction from ms1 to the DAS works.
            assertEquals("MESSAGE ms1 RUNNING", awaitLine(dasOut, "MESSAGE"));

            // A forced kill gives the group no planned-shutdown notice, so the DAS has to detect
            // the loss as a failure. waitFor makes sure the process is gone before the wait
            // starts.
            ms.destroyForcibly().waitFor();
            assertEquals("FAILURE ms1", awaitLine(dasOut, "FAILURE"));
        } finally {
            if (ms != null) {
                ms.destroyForcibly();
            }
            // Both children are killed even if an assertion fails; otherwise each would keep
            // running for up to 60 seconds.
            das.destroyForcibly();
        }
    }

    /**
     * A member ("das" on base port 9736 or "ms1" on 9737) that prints its pid, that it started, and
     * the joins, failures and messages it sees; ms1 sends its state to the DAS once it sees it.
     */
    public static void main(String[] args) throws Throwable {
        // The arguments are the member name, the DAS port and the ms1 port, as member passes them.
        final String name = args[0];
        final JeusGMSImpl gms = new JeusGMSImpl(GROUP, name, properties(name, Integer.parseInt(args[1]),
                Integer.parseInt(args[2])));
        // On HotSpot the runtime name has the form pid@host, so the part before @ is the process
        // id.
        System.out.println("PID " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // Recorder prints failures and messages; this subclass adds the JOIN line. It is
        // registered under the same component name that sendMessage uses below.
        gms.registerListener(new Recorder() {
            public void processJoin(JoinNotification notification) {
                String token = notification.getMemberToken();
                try {
                    System.out.println("JOIN " + token + " " + notification.getSourceNodeInfo().getBasePort() + " "
                            + gms.getSystemAdvertisementForMember(token).getCustomTagValue(JeusGMSImpl.PROCESS_ID));
                    // Only ms1 reacts, and only to the DAS joining. The payload is plain bytes,
                    // which Recorder prints back as text.
                    if (name.equals("ms1") && token.equals("das")) {
                        gms.sendMessage("DomainAdminServer", "das", "RUNNING".getBytes());
                    }
                } catch (Exception e) {
                    // Errors go to standard output so they show up among the lines the test reads.
                    System.out.println("ERROR " + e);
                }
            }
        }, "DomainAdminServer", true);
        gms.start((Object[]) null);
        // STARTED is printed only after start returns; the test waits for it before launching the
        // second member.
        System.out.println("STARTED");
        // The member stays alive long enough for the test to finish and then exits by itself. The
        // test normally kills it first.
        Thread.sleep(60000);
        System.exit(0);
    }

    private static Process member(List<String> out, String name, int dasPort, int msPort) throws IOException {
        // Uses the same java executable and class path as the test, with java.io opened to unnamed
        // modules, and runs this class's main. Standard error goes to target/gms-<name>.log so it
        // stays out of the lines being read.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                JeusGMSImplTest.class.getName(), name, "" + dasPort, "" + msPort)
                .redirectError(ProcessBuilder.Redirect.to(new File("target", "gms-" + name + ".log"))).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The thread is a daemon so it cannot keep the test JVM alive. Its stream ends when the
        // child dies.
        Thread thread = new Thread(() -> reader.lines().forEach(out::add));
        thread.setDaemon(true);
        thread.start();
        return process;
    }

    private static Properties properties(String name, int dasPort, int msPort) {
        // Setting the start and end TCP ports to the same value pins each member to exactly one
        // port.
        int port = name.equals("das") ? dasPort : msPort;
        Properties props = new Properties();
        props.put("SHOAL_GROUP_COMMUNICATION_PROVIDER", "Jeus");
        props.put(ConfigConstants.LOOPBACK.toString(), "true");
        props.put(ConfigConstants.BIND_INTERFACE_ADDRESS.toString(), "127.0.0.1");
        props.put(GrizzlyConfigConstants.TCPSTARTPORT.toString(), "" + port);
        props.put(GrizzlyConfigConstants.TCPENDPORT.toString(), "" + port);
        // Both members get the same discovery list naming both ports, so each can find the other
        // whichever starts first.
        props.put(ServiceProviderConfigurationKeys.DISCOVERY_URI_LIST.toString(),
                "tcp://127.0.0.1:" + dasPort + ",tcp://127.0.0.1:" + msPort);
        props.put(ConfigConstants.DISCOVERY_TIMEOUT.toString(), "2000");
        // These short detection and verification timeouts let the failure of the killed member
        // show up well within awaitLine's 30-second window.
        props.put(ConfigConstants.FAILURE_DETECTION_TIMEOUT.toString(), "1000");
        props.put(ConfigConstants.FAILURE_DETECTION_RETRIES.toString(), "2");
        props.put(ConfigConstants.FAILURE_VERIFICATION_TIMEOUT.toString(), "1000");
        // The value is stored as an Integer, not a String. It is the base port the JOIN lines
        // assert, 9736 for the DAS and 9737 for ms1.
        props.put(JeusConfigConstants.TCPPORT.toString(), name.equals("das") ? 9736 : 9737);
        return props;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for a free ephemeral port on loopback. The socket is closed again
        // when the try block ends, leaving the port number for a child to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 300 times, 100 ms apart, about 30 seconds in all. Each pass rescans the whole
     * list, so a matching line printed earlier is still found. Returns the first matching line, or
     * null on timeout.
     */
    private static String awaitLine(List<String> out, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : out) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * The base listener for both members: it prints failure and message notifications as lines the
     * test can match, and ignores the other callbacks.
     */
    private static class Recorder implements MembershipListener, MessageListener {
        public void processJoin(JoinNotification notification) {
        }

        public void processFailure(FailureNotification notification) {
            System.out.println("FAILURE " + notification.getMemberToken());
        }

        public void processMessage(MessageNotification notification) {
            // The message bytes are decoded with the platform charset, which is enough for the
            // ASCII text sent in main.
            System.out.println("MESSAGE " + notification.getMemberToken() + " " + new String(notification.getMessage()));
        }

        public void processJoinedAndReady(JoinedAndReadyNotification notification) {
        }

        public void processPlannedShutdown(PlannedShutdownNotification notification) {
        }

        public void processFailureSuspected(FailureSuspectedNotification notification) {
        }

        public void processGroupLeadership(GroupLeadershipNotification notification) {
        }
    }
}
