/*
 * Holds shared string constants for the node manager: protocol tokens, a line terminator, and
 * configuration key names, plus a three-value enum for choosing what to do on error.
 */
package jeus.nodemanager;

public class NodeManagerConstants {
	public static final String MAGIC_CODE = "_NM973630NM_";
	public static final String SPACE = " ";
	public static final String OK = "OK";
	public static final String ERR = "ERR";
	/**
	 * CRLF terminator, used whatever the platform.
	 */
	public static final String LINE_SEPARATOR = "\r\n";
	public static final String CODESUBJECT_STRING = "code";

	/**
	 * The keys below are plain names that are looked up in configuration.
	 */
	public static final String USE_NODE_MANAGER = "useNodeManager";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String USE_SSL_LISTENER = "useSSLListener";
	public static final String SERVER_MONITORING_PERIOD = "serverMonitoringPeriod";
	public static final String SERVER_AUTO_RESTART = "serverAutoRestart";
	public static final String SERVER_RESTART_TRY_COUNT = "serverRestartTryCount";
	public static final String SERVER_RESTART_DURATION_TIME = "serverRestartDurationTime";
	public static final String SERVER_RETRY_RESTART = "serverRetryRestart";
	public static final String KEYSTORE = "keystore";
	/**
	 * The value stored under this key is a password, so it should be treated as a secret.
	 */
	public static final String KEYSTORE_PASSWORD = "keystorePass";
	public static final String TRUSTSTORE = "truststore";
	public static final String TRUSTSTORE_PASSWORD = "truststorePass";
	public static final String DAS_URL = "dasurl";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SSL_ARGUMENTS = "sslArguments";
	
	/**
	 * Three error policies; how each is carried out is up to the code that reads the value.
	 */
	public enum ActionOnErrorType {
		CONTINUE, STOP, ROLLBACK
	}
}
