/*
 * Declares the CLASSLOADER module's messages about class loader setup and removal, web module
 * reloading, resource lookup and class transformation. It uses the same triple layout as the
 * sibling files but does not extend JeusMessage, so it inherits nothing from that type.
 * Registration still goes through the ErrorMsgManager.init call in the static block at the bottom.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public class JeusMessage_ClassLoader {
	public static final String moduleName = "CLASSLOADER";

	/**
	 * _1 and _10 are the two SEVERE entries in this file.
	 */
	public static int _1;
	public final static Level _1_LEVEL = Level.SEVERE;
	public final static String _1_MSG = "Initializing the RootClassLoader for the server failed. Verify that jeus.jar is included in the classpath of the JVM.";

	public static int _2;
	public final static Level _2_LEVEL = Level.FINER;
	public final static String _2_MSG = "The class loader for the module[{0}] has been removed.";

	public static int _3;
	public final static Level _3_LEVEL = Level.FINER;
	public final static String _3_MSG = "[module name = {0}] The shared ArchiveArrayClassLoader has been registered.";
	
	/**
	 * Attempting to reload all of the web container's classes.
	 */
	public static int _4;
	public final static Level _4_LEVEL = Level.FINER;
	public final static String _4_MSG = "Attempting to reload all of the web container's classes.";
	
	/**
	 * Reloading one of the web module failed.
	 */
	public static int _5;
	public final static Level _5_LEVEL = Level.WARNING;
	public final static String _5_MSG = "Reloading one of the web module failed.";
	
	public static int _6;
	public final static Level _6_LEVEL = Level.WARNING;
	public final static String _6_MSG = "Finding the resource {0} in the archive {1} failed.";
	
	public static int _7;
	public final static Level _7_LEVEL = Level.WARNING;
	/**
	 * _7 takes five positional arguments, more than any other entry here: the closed object,
	 * closed time, thread, thread context class loader and resource name.
	 */
	public final static String _7_MSG = "Attempting to use closed(undeployed) {0}: closed-time={1}, thread={2}, thread context classloader={3}, resource name={4}";
	
	public static int _8;
	public final static Level _8_LEVEL = Level.FINE;
	public final static String _8_MSG = "Attempted a duplicate package definition for {0}.";
	
	public static int _9;
	public final static Level _9_LEVEL = Level.FINE;
	/**
	 * _9 names the transformer first and the class second; ("T", "a.B") gives "The
	 * ClassTransformer T transformed the a.B class."
	 */
	public final static String _9_MSG = "The ClassTransformer {0} transformed the {1} class.";
	
	public static int _10;
	public final static Level _10_LEVEL = Level.SEVERE;
	public final static String _10_MSG = "An IllegalClassFormatException occurred: {0}."; 

	public static int _11;
	public final static Level _11_LEVEL = Level.WARNING;
	/**
	 * _11 names the failed web module in {0}, while _5 above reports the same kind of failure
	 * without an argument.
	 */
	public final static String _11_MSG = "Reloading web module {0} failed."; 

	static{
		ErrorMsgManager.init(JeusMessage_ClassLoader.class);
	}
}
