/*
 * Starts two child JVMs that each run this class's main, sends them line commands on standard
 * input, and collects their standard output lines in lists filled by daemon threads. Each child
 * binds a unified listener, sets up a server context, joins a Shoal group that discovers members
 * through both group ports, starts an EjbDynamicRemoteEngine and creates a distributed session
 * manager through the factory. Child a creates a session and backs it up, and is then killed.
 * Child b must then find that session by its id.
 */
package jeus.sessionmanager.distributed.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.enterprise.ee.cms.core.ServiceProviderConfigurationKeys;
import com.sun.enterprise.mgmt.ConfigConstants;
import com.sun.enterprise.mgmt.transport.grizzly.GrizzlyConfigConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.descriptor.sessionmanager.DistributedSessionManagerDescriptor;
import jeus.gms.shoal.JeusGMSImpl;
import jeus.gms.shoal.transport.JeusConfigConstants;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.server.ServerContextImpl;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.SessionConfig;
import jeus.sessionmanager.SessionManagerFactory;
import jeus.sessionmanager.distributed.DistributedJkRouter;
import jeus.sessionmanager.distributed.DistributedSessionManager;
import jeus.sessionmanager.session.ObjectSession;
import jeus.sessionmanager.session.Session;
import jeus.transport.TransportFactory;
import jeus.transport.unification.UnifiedTransportConfig;
import jeus.transport.unification.UnifiedTransportServer;

/**
 * Two servers, each in a child JVM (Shoal keeps one member per JVM) with its unified listener, its
 * group membership, its remote engine and a distributed session manager, all on 127.0.0.1.
 */
class EjbDynamicRemoteEngineTest {
    @Test
    @Timeout(120)
    void sessionBackedUpByOneEngineIsFoundOnSecondAfterFirstLeaves() throws Exception {
        // Group port of a, group port of b, base port of a and base port of b, passed to main as
        // args[1] to args[4].
        int[] ports = {freePort(), freePort(), freePort(), freePort()};
        List<String> aOut = new CopyOnWriteArrayList<String>(), bOut = new CopyOnWriteArrayList<String>();
        // b starts once a has joined: two members joining at the same moment may miss each other's join
        Process a = server(aOut, "a", ports), b = null;
        try {
            assertNotNull(awaitLine(aOut, "STARTED"));
            b = server(bOut, "b", ports);
            assertNotNull(awaitLine(bOut, "STARTED"));
            send(a, "CREATE");
            // substring(8) removes "CREATED " and leaves the session id.
            String id = awaitLine(aOut, "CREATED").substring(8);
            // waitFor makes sure a is gone before b is asked. b then retries until it sees that a
            // has left.
            a.destroyForcibly().waitFor();
            send(b, "GET " + id);
            assertEquals("FOUND cart", awaitLine(bOut, "FOUND"));
        } finally {
            // Kills both children even after a failed assertion. b is still null if a never
            // reported STARTED.
            a.destroyForcibly();
            if (b != null)
                b.destroyForcibly();
        }
    }

    /**
     * args: server name, then the group ports and base ports of a and b. Reads CREATE (a session
     * is created and backed up once a backup is known) and GET id (the session is looked up until
     * found) from its input.
     */
    public static void main(String[] args) throws Throwable {
        String name = args[0];
        // self selects this child's ports. For b, self is 1, so the group port is args[2] and the
        // base port is args[4].
        int self = name.equals("a") ? 0 : 1;
        int base = Integer.parseInt(args[3 + self]);
        UnifiedTransportConfig listener = new UnifiedTransportConfig();
        listener.setName("base");
        listener.setHostName("127.0.0.1");
        listener.setPort(base);
        // The listener is bound before the context is created because the anonymous context
        // returns the listener's SSL context.
        final UnifiedTransportServer baseListener =
                (UnifiedTransportServer) TransportFactory.getTransportFactory("unification").bind(listener);
        ServerContext context = new ServerContextImpl() {
            // The server's context answers with its base listener's, found through the Server instance.
            public SSLContext getSSLContext() {
                return baseListener.getSSLContext();
            }
        };
        // The environment is initialised with the context before the server name, address and port
        // are set on it.
        JeusEnvironment.init(context, JeusEnvironment.ContextType.ServerContext);
        context.setServerName(name);
        context.setListenAddress("127.0.0.1");
        context.setListenPort(base);
        context.setServerInfo();
        context.getLocalServerHostInfo(); // at boot the naming server's export records this address first
        baseListener.start();

        Properties props = new Properties();
        props.put("SHOAL_GROUP_COMMUNICATION_PROVIDER", "Jeus");
        props.put(ConfigConstants.LOOPBACK.toString(), "true");
        props.put(ConfigConstants.BIND_INTERFACE_ADDRESS.toString(), "127.0.0.1");
        // The start and end ports are equal, so the group transport uses exactly this child's
        // group port.
        props.put(GrizzlyConfigConstants.TCPSTARTPORT.toString(), args[1 + self]);
        props.put(GrizzlyConfigConstants.TCPENDPORT.toString(), args[1 + self]);
        // Both group ports are listed, so each child can discover the other whichever one starts
        // first.
        props.put(ServiceProviderConfigurationKeys.DISCOVERY_URI_LIST.toString(),
                "tcp://127.0.0.1:" + args[1] + ",tcp://127.0.0.1:" + args[2]);
        props.put(ConfigConstants.DISCOVERY_TIMEOUT.toString(), "2000");
        props.put(ConfigConstants.FAILURE_DETECTION_TIMEOUT.toString(), "1000");
        props.put(ConfigConstants.FAILURE_DETECTION_RETRIES.toString(), "2");
        props.put(ConfigConstants.FAILURE_VERIFICATION_TIMEOUT.toString(), "1000");
        props.put(JeusConfigConstants.TCPPORT.toString(), base);
        // Both children pass the same group name and therefore join one group.
        JeusGMSImpl gms = new JeusGMSImpl("domain1_9", name, props);
        gms.registerListener(new ServerContextImpl.ServerLifeCycleListener(), null);
        gms.start((Object[]) null);

        DistributedSessionManagerDescriptor config = DistributedSessionManagerDescriptor.getJeusDefaultManagerConfig(name, 300000L);
        EjbDynamicRemoteEngine engine = new EjbDynamicRemoteEngine(name, gms, config);
        // The engine is started and handed to the factory before the factory creates the
        // distributed manager.
        engine.start(Boolean.TRUE);
        SessionManagerFactory.setRemoteEngine(engine);
        DistributedSessionManager manager = (DistributedSessionManager) SessionManagerFactory.createSessionManager("m",
                ObjectSession::new, new SessionConfig(new DistributedJkRouter(name, name)), config,
                Constants.DISTRIBUTED_SESSION_MANAGER);
        manager.start();
        System.out.println("STARTED");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            // For CREATE, waits up to 100 × 200 ms = 20 s until the engine knows a backup server.
            // For a GET line the condition is false at once, so there is no wait.
            for (int i = 0; i < 100 && line.equals("CREATE") && engine.getBackupServerName() == null; i++) {
                Thread.sleep(200);
            }
            if (line.equals("CREATE")) {
                Session session = manager.createSession("cart");
                // needUpdate plus updateSession(…, true) sends the backup before CREATED is
                // printed, so the test kills a only after a copy exists.
                session.setNeedUpdate(true);
                manager.updateSession(session, true);
                System.out.println("CREATED " + session.getId());
            } else {
                // Retries up to 100 × 200 ms = 20 s. If the session is never found, nothing is
                // printed and awaitLine returns null, which fails the assertion.
                for (int i = 0; i < 100; i++) {
                    // substring(4) removes "GET " and leaves the id.
                    ObjectSession found = (ObjectSession) manager.getSession(line.substring(4));
                    if (found != null) {
                        System.out.println("FOUND " + found.getObject());
                        break;
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    private static Process server(List<String> out, String name, int[] ports) throws Exception {
        // The child runs this class's main on the same class path. Its standard error goes to
        // target/replication-<name>.log, and its standard output is read below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                EjbDynamicRemoteEngineTest.class.getName(), name, "" + ports[0], "" + ports[1], "" + ports[2], "" + ports[3])
                .redirectError(ProcessBuilder.Redirect.to(new File("target", "replication-" + name + ".log"))).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A daemon thread, so it does not keep the test JVM alive. The list is copy-on-write
        // because awaitLine iterates over it while this thread appends to it.
        Thread thread = new Thread(() -> reader.lines().forEach(out::add));
        thread.setDaemon(true);
        thread.start();
        return process;
    }

    private static void send(Process process, String line) throws Exception {
        // The trailing newline is needed because the child reads whole lines.
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for a free loopback port. The socket is closed before the child
        // binds the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static String awaitLine(List<String> out, String prefix) throws InterruptedException {
        // Polls up to 400 × 100 ms = 40 s and returns the first collected line with the prefix, or
        // null if none appears.
        for (int i = 0; i < 400; i++) {
            for (String line : out) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
