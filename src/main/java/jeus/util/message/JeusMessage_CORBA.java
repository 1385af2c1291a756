/*
 * Declares the CORBA module's messages for starting the ORB and the COS naming server, using the
 * same triple of an unassigned int, a Level and a placeholder pattern. The class is final, so no
 * subclass can add entries to it. Judging by their texts, the 1xxx numbers cover the ORB and the
 * 2xxx numbers cover the naming server.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_CORBA extends JeusMessage {
	public final static String moduleName = "CORBA"; 
	
	public static int _1001;
	public final static Level _1001_LEVEL = Level.CONFIG;
	public final static String _1001_MSG = "ORB properties: {0}";
	
	public static int _1002;
	public final static Level _1002_LEVEL = Level.INFO;
	public final static String _1002_MSG = "ORB({0}) started.";
	
	public static int _1003;
	public final static Level _1003_LEVEL = Level.WARNING;
	public final static String _1003_MSG = "An error occurred while starting ORB.";
	
	public static int _2001;
	public final static Level _2001_LEVEL = Level.CONFIG;
	public final static String _2001_MSG = "Exporting the COS naming server...";
	
	public static int _2002;
	public final static Level _2002_LEVEL = Level.CONFIG;
	public final static String _2002_MSG = "The COS naming server port = {0}";
	
	public static int _2003;
	public final static Level _2003_LEVEL = Level.WARNING;
	public final static String _2003_MSG = "Starting the COS naming server failed.";
	
	public static int _2004;
	public final static Level _2004_LEVEL = Level.INFO;
	public final static String _2004_MSG = "The COS naming server is ready.";
	
	public static int _2005;
	/**
	 * _2005 is the only SEVERE entry here; the others range from FINEST to WARNING.
	 */
	public final static Level _2005_LEVEL = Level.SEVERE;
	public final static String _2005_MSG = "Exiting the tnameserv process failed. Check if tnameserv has already been started.";
	
	public static int _2006;
	public final static Level _2006_LEVEL = Level.FINEST;
	public final static String _2006_MSG = "Unexported the COS naming server.";
	
	static{
		ErrorMsgManager.init(JeusMessage_CORBA.class);
	}
}
