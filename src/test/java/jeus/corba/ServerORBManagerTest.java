/*
 * Starts the container ORB on a free port, starts the CosNaming service on it, and reaches that
 * service from a separate client ORB through a corbaloc address. It binds and then resolves a
 * context there. The client ORB and the server ORBs are destroyed afterwards even if a check
 * fails.
 */
package jeus.corba;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import jeus.util.JeusPort;

class ServerORBManagerTest {
    @Test
    void containerOrbServesCosNamingOnItsPort() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again so that the ORB can bind
        // it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The client connects to port itself, so the ORB listens at the base port plus one; with a
        // free port of 40001 the base becomes 40000.
        JeusPort.setBasePort(port - 1);
        ServerORBManager.initContainerORB(false, null);
        ORB client = ORB.init(new String[0], null);
        try {
            assertNotNull(ServerORBManager.getRootPOA());
            COSNamingService.getInstance().start();
            NamingContextExt naming = NamingContextExtHelper.narrow(
                    client.string_to_object("corbaloc:iiop:127.0.0.1:" + port + "/NameService"));
            // Binding and then resolving "ejb" shows that the name service accepts writes and
            // serves them back.
            naming.bind_new_context(naming.to_name("ejb"));
            assertNotNull(naming.resolve(naming.to_name("ejb")));
        } finally {
            client.destroy();
            ORBManager.destroy();
        }
    }
}
