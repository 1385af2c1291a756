/*
 * Plain string constants for shared failure texts, with no levels, no numbers and no static block,
 * so nothing here goes through ErrorMsgManager. Only FAIL_GET_COMMAND carries a placeholder, {0},
 * set inside brackets.
 */
package jeus.util.message;

public class JeusMessage_Common {
	public final static String FAIL_TO_INIT_LOGGER = "Initializing the logger failed.";
	public final static String PROBLEM_HANDLING_REQUEST = "A problem occurred while handling the request.";
	public final static String FAIL_TO_INIT_SECURITY_MANAGER = "Initializing the JEUS security manager failed.";
	public final static String FAIL_LOGIN = "Logging in failed.";
	public final static String IMPROPER_COMMAND = "The command is not valid.";
	public final static String IMPROPER_OPTIONS = "The options are not valid.";
	public final static String FAIL_GET_COMMAND = "Retrieving the command failed: [{0}].";
	
	public final static String ILLEGAL_LOGIN_COMMAND = "The -U option must be used with -P.";
	public final static String INTERRUPTED = "This thread has been interrupted.";
}
