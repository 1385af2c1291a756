/*
 * Checks that getDasDependentPath maps a path starting with SERVER_LIB to the same file name under
 * the current domain's library directory. This needs a server context with domain1 created from
 * the sample home, and the environment is reset to no context afterwards.
 */
package jeus.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import jeus.server.JeusEnvironment;
import jeus.server.ServerContextImpl;

class ServerUtilTest {
    /** A path the DAS names with the server library prefix resolves under the server's library directory. */
    @Test
    void serverLibraryPrefixResolvesUnderTheLibraryDirectory() throws Exception {
        ServerContextImpl context = new ServerContextImpl();
        JeusEnvironment.init(context, JeusEnvironment.ContextType.ServerContext);
        try {
            context.createDomainContext("domain1", "src/main/home/domains/domain1");
            assertEquals(JeusEnvironment.currentDomain().getLibDirPath() + File.separator + "a.jar",
                    ServerUtil.getDasDependentPath(ServerUtil.SERVER_LIB + "a.jar"));
        } finally {
            JeusEnvironment.destroy();
            JeusEnvironment.init(null, JeusEnvironment.ContextType.None);
        }
    }
}
