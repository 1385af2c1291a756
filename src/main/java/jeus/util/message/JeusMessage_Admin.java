/*
 * Declares the Admin module's log messages for administrative commands that reload, suspend or
 * resume servlet contexts, servlets, WebtoB listeners and connectors. Messages are declared as
 * triples that share a number: a non-final int field, a java.util.logging Level giving the
 * severity, and a pattern string whose numbered placeholders are filled by argument position. The
 * int fields are never assigned in this file, so they hold 0 unless other code writes them. The
 * static block passes the class to ErrorMsgManager.init when the class is first initialized, after
 * every field initializer above it has run.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public class JeusMessage_Admin extends JeusMessage {
	/**
	 * A compile-time constant, so classes that read moduleName get the value copied in when they
	 * are compiled.
	 */
	public static final String moduleName = "Admin";

	/**
	 * _1106 reports the failed command alone, while _1107 adds the cause as {1}; ("deploy",
	 * "timeout") gives "Failed to execute deploy command : timeout".
	 */
	public static int _1106;
	public static final Level _1106_LEVEL = Level.WARNING;
	public static final String _1106_MSG = "Failed to execute {0} command.";

	public static int _1107;
	public static final Level _1107_LEVEL = Level.WARNING;
	public static final String _1107_MSG = "Failed to execute {0} command : {1}";
	
	public static int _1300;
	public final static Level _1300_LEVEL = Level.WARNING;
	public final static String _1300_MSG = "Failed to reload ServletContext[{0}] of server[{1}].";
	
	public static int _1301;
	/**
	 * _1301 is FINE, below INFO, so a logger set to INFO or higher drops it while the WARNING
	 * entries around it still pass.
	 */
	public final static Level _1301_LEVEL = Level.FINE;
	public final static String _1301_MSG = "Server[{0}] is not running.";
	
	public static int _1302;
	public final static Level _1302_LEVEL = Level.WARNING;
	public final static String _1302_MSG = "Failed to suspend webtob-listener[{0}] of server[{1}].";
	
	public static int _1303;
	public final static Level _1303_LEVEL = Level.WARNING;
	public final static String _1303_MSG = "Failed to resume webtob-listener[{0}] of server[{1}].";
	
	public static int _1304;
	public final static Level _1304_LEVEL = Level.WARNING;
	public final static String _1304_MSG = "Failed to suspend ServletContext[{0}] of server[{1}].";
	
	public static int _1305;
	public final static Level _1305_LEVEL = Level.WARNING;
	public final static String _1305_MSG = "Failed to resume ServletContext[{0}] of server[{1}].";
	
	public static int _1306;
	public final static Level _1306_LEVEL = Level.WARNING;
	/**
	 * The three arguments are servlet, context and server in that order; ("s1", "ctx", "srv1")
	 * gives "Failed to suspend Servlet[s1]ServletContext[ctx] of server[srv1]." with no space
	 * between the brackets.
	 */
	public final static String _1306_MSG = "Failed to suspend Servlet[{0}]ServletContext[{1}] of server[{2}].";
	
	public static int _1307;
	public final static Level _1307_LEVEL = Level.WARNING;
	public final static String _1307_MSG = "Failed to resume Servlet[{0}]ServletContext[{1}] of server[{2}].";
	
	public static int _1308;
	public final static Level _1308_LEVEL = Level.FINE;
	public final static String _1308_MSG = "Servlet[{0}] does not exist.";
	
	public static int _1309;
	public final static Level _1309_LEVEL = Level.WARNING;
	public final static String _1309_MSG = "Unknown server or cluster name : {0}";
	
	public static int _1312;
	public final static Level _1312_LEVEL = Level.WARNING;
	public final static String _1312_MSG = "Failed to get WebModuleMbean : {0}";
	
	public static int _1313;
	public final static Level _1313_LEVEL = Level.WARNING;
	public final static String _1313_MSG = "Failed to connect to the server's MBean service.";

	public static int _1314;
	public final static Level _1314_LEVEL = Level.WARNING;
	public final static String _1314_MSG = "Server or cluster is not running.";

	public static int _1315;
	public final static Level _1315_LEVEL = Level.WARNING;
	/**
	 * _1315 and _1316 contain no placeholders, so their text comes out exactly as written.
	 */
	public final static String _1315_MSG = "Required argument is not set";

	public static int _1316;
	public final static Level _1316_LEVEL = Level.WARNING;
	public final static String _1316_MSG = "Unknown server name";

	public static int _1317;
	public final static Level _1317_LEVEL = Level.FINE;
	public final static String _1317_MSG = "Servlet[{0}] failed to resume.";
		
	public static int _1318;
	public final static Level _1318_LEVEL = Level.FINE;
	public final static String _1318_MSG = "Servlet[{0}] failed to suspend.";
	
	public static int _1319;
	public final static Level _1319_LEVEL = Level.FINE;
	/**
	 * The backslash escapes put literal double quotes around the context name; "ctx" gives The
	 * "ctx" context does not exist or is included in EAR, followed by the rest of the text.
	 */
	public final static String _1319_MSG = "The \"{0}\" context does not exist or is included in EAR. Or, it is failed to resume the context";
	
	public static int _1320;
	public final static Level _1320_LEVEL = Level.FINE;
	public final static String _1320_MSG = "The \"{0}\" context does not exist or is included in EAR. Or, it is failed to suspend the context";
	
	public static int _1321;
	public final static Level _1321_LEVEL = Level.FINE;
	/**
	 * _1321 and _1322 are the connector pair and differ only in resume versus suspend, both at
	 * FINE.
	 */
	public final static String _1321_MSG = "Connector[{0}] does not exist or failed to resume.";
	
	public static int _1322;
	public final static Level _1322_LEVEL = Level.FINE;
	public final static String _1322_MSG = "Connector[{0}] does not exist or failed to suspend.";
	
	static{
		// Placed after all the fields, so every _LEVEL field already holds its value when
		// ErrorMsgManager.init receives the class.
		ErrorMsgManager.init(JeusMessage_Admin.class);
	}
}
