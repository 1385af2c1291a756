package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

/**
 * Holds application, compiler and deployment settings. Every field is static final, so each system
 * property is read once when the class initializes, and later changes to it are not seen. Some
 * fields are read through JeusBootstrapPropertyValues instead of the inherited helpers. The EJB
 * remote-compile values are declared long but read as int, so they stay within the int range.
 */
public class JeusAppProperties extends JeusProperties {
    /**
     * Default class loading mode: SHARED or ISOLATED.
     */
    public static final String DEFAULT_CLASSLOADING = JeusBootstrapPropertyValues.getChoiceSystemProperty("jeus.classloading",
            "SHARED", "ISOLATED");

    /**
     * Defines JSP Compile Option.
     */
    public static final String APP_COMPILER_OPTION = getSystemProperty("jeus.compiler.option");

    /**
     * Defines classpath for jsp and java compilation.
     */
    public static final String APP_COMPILER_CLASSPATH = getSystemProperty("jeus.compiler.classpath");

    /**
     * Defines the jsp compile mode: batch or each.
     */
    public static final String APP_COMPILER_MODE = getChoiceSystemProperty("jeus.app.compiler.mode", "batch", "each");

    /**
     * Defines whether compile error report or not
     */
    public static final String APP_COMPILER_ERROR_REPORT = getSystemProperty("jeus.app.compiler.error.report",
            "false");

    /**
     * compile fail check value.
     */
    public static final String APP_COMPILER_FAILCHECK = getSystemProperty("jeus.app.compiler.failcheck", "");

    /**
     * The flush period for EJB compilation by a remote server
     */
    public static final long EJB_REMOTE_COMPILE_FLUSH_PERIOD = getIntSystemProperty("jeus.ejb.compiler.remote.period", 1000);

    /**
     * The EJB deploy wait count of remote server
     */
    public static final long EJB_REMOTE_COMPILE_WAIT_COUNT = getIntSystemProperty("jeus.ejb.compiler.remote.waitCount", 60);

    /**
     * This property makes the system wait for the time-out period set here before undeploying an application.
     */
    public static final int DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT = getIntSystemProperty("jeus.app.graceful-timeout", 0);

    /**
     * If this property is true, deprecated deployment descriptors are allowed.
     */
    public static final boolean ALLOW_DEPRECATED_DD = getBooleanSystemProperty("jeus.app.allow-deprecated-dd", false);

    /**
     * Whether to delete the deployment image after deploying the application.
     * - The default is true, which deletes the deployed image.
     */
    public final static boolean CLEANUP_DEPLOYED_IMAGE =
            JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.application.cleanup-deployed-image", true);

    /**
     * Records the deployment plan in the file.
     * - The default value is true.
     */
    public final static boolean PERSISTENT_DEPLOY =
            JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.app.deploy.persistent", true);

    /**
     * Boot-time concurrent deployment flag. It stays on unless jeus.deploy.concurrent is set to
     * false.
     */
    public final static boolean CONCURRENT_BOOT_DEPLOY = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.deploy.concurrent", true);
}
