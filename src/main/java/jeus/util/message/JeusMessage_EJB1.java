/*
 * Holds the messages of an EJB object's remote life: getting and clustering its RMI stub, export
 * and unexport over RMI and IIOP, and traces of its last access time, invocation count and
 * transaction state. Most texts are FINE or FINEST, and the four failure texts are SEVERE or
 * WARNING.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Messages of the EJB object: stubs, export and the invocation, access and transaction state.
 */
public class JeusMessage_EJB1 extends JeusMessage {
	public final static String moduleName = "EJB";

	/**
	 * A final static String with a literal is a compile-time constant, so classes naming a _MSG
	 * here get its text copied in; after editing one, recompile them too, while the Level and int
	 * fields are read at run time.
	 */
	public static int _1761;
	public final static Level _1761_LEVEL = Level.FINE;
	public final static String _1761_MSG = "The cluster key has been set on the RMI stub.";

	public static int _1763;
	public final static Level _1763_LEVEL = Level.SEVERE;
	public final static String _1763_MSG = "Getting the RMI stub of the EJB object failed.";

	public static int _1767;
	public final static Level _1767_LEVEL = Level.FINE;
	public final static String _1767_MSG = "The EJB object has been exported over IIOP.";

	public static int _1769;
	public final static Level _1769_LEVEL = Level.SEVERE;
	public final static String _1769_MSG = "Getting the IIOP stub of the EJB object failed.";

	public static int _1772;
	public final static Level _1772_LEVEL = Level.FINE;
	public final static String _1772_MSG = "The RMI stub of the EJB object has been unexported.";

	public static int _1773;
	public final static Level _1773_LEVEL = Level.WARNING;
	public final static String _1773_MSG = "Unexporting the RMI stub of the EJB object failed.";

	public static int _1775;
	public final static Level _1775_LEVEL = Level.WARNING;
	public final static String _1775_MSG = "Unexporting the IIOP object of the EJB object failed.";

	public static int _1776;
	public final static Level _1776_LEVEL = Level.FINE;
	public final static String _1776_MSG = "The EJB object has been unexported.";

	public static int _1834;
	public final static Level _1834_LEVEL = Level.FINEST;
	public final static String _1834_MSG = "The last access time of the EJB object is {0}.";

	public static int _1835;
	public final static Level _1835_LEVEL = Level.FINEST;
	public final static String _1835_MSG = "The last access time of the EJB object has been set to {0}.";

	/**
	 * _1837 takes the invocation count as {0}; _1838 to _1840 mark its start, end and reset and
	 * take no argument.
	 */
	public static int _1837;
	public final static Level _1837_LEVEL = Level.FINEST;
	public final static String _1837_MSG = "The EJB object has {0} invocations in progress.";

	public static int _1838;
	public final static Level _1838_LEVEL = Level.FINEST;
	public final static String _1838_MSG = "An invocation of the EJB object has started.";

	public static int _1839;
	public final static Level _1839_LEVEL = Level.FINEST;
	public final static String _1839_MSG = "An invocation of the EJB object has ended.";

	public static int _1840;
	public final static Level _1840_LEVEL = Level.FINEST;
	public final static String _1840_MSG = "The invocation count of the EJB object has been reset.";

	public static int _1844;
	public final static Level _1844_LEVEL = Level.FINEST;
	/**
	 * {0} touches the word after it with no space, so the argument brings its own trailing space:
	 * "not " gives "is not in a transaction". {2}, the object, prints first but is the third
	 * argument.
	 */
	public final static String _1844_MSG = "The EJB object {2} is {0}in a transaction on the thread {1}.";

	public static int _1845;
	public final static Level _1845_LEVEL = Level.FINEST;
	public final static String _1845_MSG = "The EJB object transaction state: {0}.";

	public static int _1846;
	public final static Level _1846_LEVEL = Level.FINEST;
	/**
	 * The same glued slot as _1844: passing "not " gives "is not committing".
	 */
	public final static String _1846_MSG = "The EJB object is {0}committing.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_EJB1.class);
	}
}
