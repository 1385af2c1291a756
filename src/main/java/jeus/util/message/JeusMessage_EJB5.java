package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Declared final, so no subclass can add message fields to it. The id in each javadoc joins
 * moduleName and the field number, e.g. EJB:3501 for _3501.
 */
public final class JeusMessage_EJB5  extends JeusMessage {
    /**
     * Stays "EJB" although the class name ends in 5; the documented ids use this value, not the
     * class name.
     */
    public static final String moduleName = "EJB";

    /**
     * - id  : EJB:3501
     * - message : [{0}/{1}] Invalid @StatefulTimeout: less than -1
     * - param : 1) beanDisplay, 2) id
     * - description : A long type value of less than -1 is assigned to the timeout property
     * in the @javax.ejb.StatefulTimeout annotation. Only "-1", "0", and any positive
     * integer can be assigned.
     * - solution : Assign -1, 0, or a positive integer to the timeout attribute in the
     * @javax.ejb.StatefulTimeout annotation.
     */
    public static int _3501;
    public static final Level _3501_LEVEL = Level.WARNING;
    /**
     * Javadoc params are numbered from 1 while placeholders start at {0}: param 1) fills {0} and
     * param 2) fills {1}.
     */
    public static final String _3501_MSG = "[{0}/{1}] Invalid @StatefulTimeout: less than -1";

    public static int _3504;
    public static final Level _3504_LEVEL = Level.FINE;
    public static final String _3504_MSG = "The EJB timeout method has been called successfully.";

    public static int _3506;
    public static final Level _3506_LEVEL = Level.WARNING;
    public static final String _3506_MSG = "An exception occurred while clearing the EJB pool.";

    /**
     * - id  : EJB:3507
     * - message : The exception is
     */
    public static int _3507;
    public static final Level _3507_LEVEL = Level.FINE;
    /**
     * Has no placeholder, so the text itself carries no detail of the exception.
     */
    public static final String _3507_MSG = "The exception is";


    /**
     * - id  : EJB:3801
     * - message : Attempting to initiate the instance pool with a
     * minimum size of {0} and a maximum size of {1}.
     * - param : 1) Minimum pool size, 2) Maximum pool size
     * - solution :
     */
    public static int _3801;
    public static final Level _3801_LEVEL = Level.FINER;
    /**
     * For example, arguments 5 and 20 read "...a minimum size of 5 and a maximum size of 20."
     */
    public static final String _3801_MSG = "Attempting to initiate the instance pool " +
            " with a minimum size of {0} and a maximum size of {1}.";

    /**
     * - id  : EJB:3802
     * - message : The instance pool has been initiated.
     * - param : N/A
     * - solution :
     */
    public static int _3802;
    /**
     * Closes the attempt logged by _3801, at the same FINER level.
     */
    public static final Level _3802_LEVEL = Level.FINER;
    public static final String _3802_MSG = "The instance pool has been initiated.";

    /**
     * - id  : EJB:3803
     * - message : Returned the object {0} to the instance pool.
     * - param : 1) Object
     * - solution :
     */
    public static int _3803;
    public static final Level _3803_LEVEL = Level.FINE;
    public static final String _3803_MSG = "Returned the object {0} to the instance pool.";

    /**
     * - id  : EJB:3804
     * - message : Returned the object {0} to the instance pool.
     * - param : 1) Object
     * - solution :
     */
    public static int _3804;
    /**
     * Text, argument and level all match _3803; only the id tells the two apart in the log.
     */
    public static final Level _3804_LEVEL = Level.FINE;
    public static final String _3804_MSG = "Returned the object {0} to the instance pool.";

    /**
     * - id  : EJB:3805
     * - message : Returned the object to the instance pool.
     * - param : N/A
     * - solution :
     */
    public static int _3805;
    /**
     * Same event as _3803 without the object argument, logged at FINEST.
     */
    public static final Level _3805_LEVEL = Level.FINEST;
    public static final String _3805_MSG = "Returned the object to the instance pool.";

    /**
     * - id  : EJB:3806
     * - message : The current instance pool has already been cleared. An exception will be thrown.
     * - param : N/A
     * - solution : 
     */
    public static int _3806;
    public static final Level _3806_LEVEL = Level.WARNING;
    public static final String _3806_MSG = "The current instance pool has already been cleared. An exception will be thrown.";

    /**
     * - id  : EJB:3807
     * - message : Removing one element from the instance pool.
     * - param : N/A
     * - solution : 
     */
    public static int _3807;
    public static final Level _3807_LEVEL = Level.FINER;
    public static final String _3807_MSG = "Removing one element from the instance pool.";

    /**
     * - id  : EJB:3808
     * - message : Clearing the current instance pool.
     * - param : N/A
     * - solution : 
     */
    public static int _3808;
    public static final Level _3808_LEVEL = Level.FINE;
    /**
     * Logged at FINE, above the FINER used for single-element removal in _3807.
     */
    public static final String _3808_MSG = "Clearing the current instance pool.";

    /**
     * - id  : EJB:3851
     * - message : The current EJB component is already disabled.
     * - param : N/A
     * - solution : Enable the current EJB component.
     */
    public static int _3851;
    public static final Level _3851_LEVEL = Level.WARNING;
    public static final String _3851_MSG = "The current EJB component is already disabled.";

    /**
     * - id  : EJB:3901
     * - message : An exception occurred while handling an incoming message. The exception
     * will be ignored.
     * - param : N/A
     * - solution : See the exception log and fix it.
     */
    public static int _3901;
    public static final Level _3901_LEVEL = Level.INFO;
    public static final String _3901_MSG = "An exception occurred while handling an incoming message." +
            " The exception will be ignored.";

    /**
     * - id  : EJB:3902
     * - message : An exception occurred while closing the session.
     * - param : N/A
     * - solution : See the exception log and fix it.
     */
    public static int _3902;
    public static final Level _3902_LEVEL = Level.FINE;
    public static final String _3902_MSG = "An exception occurred while closing the session.";

    public static int _3959;
    public static final Level _3959_LEVEL = Level.FINE;
    public static final String _3959_MSG = "The message listener interface has been initialized.";

    /**
     * - id  : EJB:3961
     * - message : Starting the service of a message driven bean failed: {0}.
     * - param : 1) Exception message
     * - solution :
     */
    public static int _3961;
    public static final Level _3961_LEVEL = Level.WARNING;
    public static final String _3961_MSG = "Starting the service of a message driven bean failed: {0}.";

    /**
     * - id  : EJB:3965
     * - message : Setting the property[{0}] failed. Verify that ActivationSpec[{1}] supports it.
     * - param : 1) Property name, 2) Activation name
     * - solution :
     */
    public static int _3965;
    public static final Level _3965_LEVEL = Level.WARNING;
    public static final String _3965_MSG = "Setting the property[{0}] failed. Verify that ActivationSpec[{1}] supports it.";

    /**
     * - id  : EJB:3967
     * - message : Activating the endpoint for a message driven bean failed: {0}.
     * - param : 1) Exception message
     * - solution :
     */
    public static int _3967;
    public static final Level _3967_LEVEL = Level.WARNING;
    /**
     * _3961 and _3967 both take the exception message as {0}; they differ only in the step that
     * failed, service start versus endpoint activation.
     */
    public static final String _3967_MSG = "Activating the endpoint for a message driven bean failed: {0}.";

    /**
     * - id  : EJB:3972
     * - message : The queue type destination with the export name {0} for the current
     * message driven EJB has been acquired.
     * - param : 1) Export name
     * - solution :
     */
    public static int _3972;
    /**
     * Queue counterpart of _3977; both take the export name as their only argument.
     */
    public static final Level _3972_LEVEL = Level.FINE;
    public static final String _3972_MSG = "The queue type destination with the export name {0} for the" +
            " current message driven EJB has been acquired.";

    /**
     * - id  : EJB:3976
     * - message : The queue connection consumer has been created.
     * - param : N/A
     * - solution :
     */
    public static int _3976;
    /**
     * _3976, _3981 and _3983 report the queue, topic and durable topic consumers respectively;
     * none takes an argument.
     */
    public static final Level _3976_LEVEL = Level.FINE;
    public static final String _3976_MSG = "The queue connection consumer has been created.";

    /**
     * - id  : EJB:3977
     * - message : The topic type destination with the export name {0} for the current
     * message driven EJB has been acquired.
     * - param : 1) Export name
     * - solution :
     */
    public static int _3977;
    public static final Level _3977_LEVEL = Level.FINE;
    public static final String _3977_MSG = "The topic type destination with the export name {0} for the" +
            " current message driven EJB has been acquired.";

    /**
     * - id  : EJB:3981
     * - message : The topic connection consumer has been created.
     * - param : N/A
     * - solution :
     */
    public static int _3981;
    public static final Level _3981_LEVEL = Level.FINE;
    public static final String _3981_MSG = "The topic connection consumer has been created.";

    /**
     * - id  : EJB:3983
     * - message : The durable topic connection consumer has been created.
     * - param : N/A
     * - solution :
     */
    public static int _3983;
    public static final Level _3983_LEVEL = Level.FINE;
    public static final String _3983_MSG = "The durable topic connection consumer has been created.";

    /**
     * - id  : EJB:3985
     * - message : The JMS connection has started.
     * - param : N/A
     * - solution :
     */
    public static int _3985;
    public static final Level _3985_LEVEL = Level.FINE;
    public static final String _3985_MSG = "The JMS connection has started.";

    /**
     * - id  : EJB:3994
     * - message : An exception occurred while initializing the JMS server session.
     * - param : N/A
     * - solution : Redeploy the current message driven EJB.
     */
    public static int _3994;
    public static final Level _3994_LEVEL = Level.WARNING;
    public static final String _3994_MSG = "An exception occurred while initializing the JMS server session.";

    /**
     * - id : EJB:3995
     * - message : There is no onMessage() method in the message listener.
     * - param : N/A
     * - solution : Define the onMessage() method in the current MessageDrivenBean
     * implementation class.
     */
    public static int _3995;
    public static final Level _3995_LEVEL = Level.WARNING;
    public static final String _3995_MSG = "There is no onMessage() method in the message listener.";

    static {
        // Placed after every field declaration because static initializers run in textual order,
        // so the non-constant _LEVEL fields are set before this call.
        ErrorMsgManager.init(JeusMessage_EJB5.class);
    }		
}
