/*
 * Defines the runtime context contract together with the directory names used for the layout under
 * JEUS home. Most constants are relative names, and some are joined with the platform
 * File.separator. The absolute domains path is resolved once from the bootstrap JEUS home value
 * when the interface is initialized. Implementations keep track of the current domain and build a
 * new domain context from a name or an explicit directory.
 */
package jeus.util;

import java.io.File;

import jeus.server.DomainContext;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.MultipleDomainsException;

/**
 * Represents the context of the JEUS runtime.
 * This includes information for the current domain.
 *
 * It also includes information for various directories within JEUS_HOME.
 */
public interface RuntimeContext {
    /**
     * Interface fields are implicitly public static final, and the nested paths below are
     * relative, so on Unix this chain yields templates/resource/.timersql.
     */
    public static final String DIR_TEMPLATES = "templates";
    public static final String DIR_TEMPLATES_RESOURCE = DIR_TEMPLATES + File.separator + "resource";
    public static final String DIR_TEMPLATES_EJB_TIMER = DIR_TEMPLATES_RESOURCE + File.separator + ".timersql";

    public static final String DIR_LIB = "lib";
    public static final String DIR_BIN = "bin";
    public static final String DIR_SETUP = "setup";
    public static final String DIR_SYSTEM_LIB = DIR_LIB + File.separator + "system";
    public static final String DIR_SYSTEM_APPS = DIR_LIB + File.separator + "systemapps";
    public static final String DIR_SHARED_LIB = DIR_LIB + File.separator + "shared";

    public static final String DIR_SETUP_BIN = DIR_SETUP + File.separator + "bin";
    public static final String DIR_SETUP_BIN_SERVERHOME = DIR_SETUP_BIN + File.separator + "SERVERHOME_bin";
    public static final String DIR_SETUP_BIN_SERVERHOME_WIN = DIR_SETUP_BIN_SERVERHOME + File.separator + "win";
    public static final String DIR_SETUP_BIN_SERVERHOME_UNIX = DIR_SETUP_BIN_SERVERHOME + File.separator + "unix";

    public static final String WEB_ADMIN_APPLICATION = "webadmin.war";
    /**
     * Relative to JEUS home, for example lib/systemapps/webadmin.war on Unix.
     */
    public static final String WEB_ADMIN = DIR_SYSTEM_APPS + File.separator + WEB_ADMIN_APPLICATION;

    public static final String DIR_DOMAINS = "domains";
    public static final String DIR_SERVERS = "servers";
    public static final String DIR_NODEMANAGER = "nodemanager";
    public static final String DIR_LOGS = "logs";
    public static final String DIR_WORKSPACE = ".workspace";

    /**
     * Names of per-server subdirectories; these constants do not show where they sit in the
     * directory tree.
     */
    public static final String DIR_DEPLOYED = "deployed";
    public static final String DIR_SESSION = "session";
    public static final String DIR_TMLOG = "tmlog";
    public static final String DIR_MQLOG = "jeusmq";
    public static final String DIR_TIMERDB = "ejbtimerdb";
    public static final String DIR_TMP = "tmp";
    public static final String DIR_DEPLOYMENTPLANS = "deploymentplans";

    /**
     * Fixed when the interface is first initialized, so domainsDirPath is not recomputed if the
     * bootstrap value changes later.
     */
    public static final String jeusHome = JeusBootstrapProperties.JEUS_HOME;
    public static final String domainsDirPath = RuntimeContext.jeusHome + File.separator + DIR_DOMAINS;

    String getJeusHome();

    DomainContext currentDomain();

    /**
     * create new domainContext with domain name
     * if domainDir is null, domain root path is computed from domain name at DomainsDir
     *
     * @param domain
     * @param domainDir
     */
    DomainContext createDomainContext(String domain, String domainDir) throws DomainNotExistException, MultipleDomainsException;

    /**
     * Returns the path built from the domains directory and the domain name, and is used when no
     * explicit directory is given.
     */
    String getDomainNameDir(String domain);

    String getDomainsDir();
}
