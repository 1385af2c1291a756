package jeus.transaction;

/**
 * The receiving side of a call that ran in the caller's transaction on the caller's thread.
 */
public class ServerContextSenderReceiver extends ContextSenderReceiver {

	/**
	 * A call that came in the caller's own transaction must return in it: fails when the call
	 * ended the transaction or left another one on the thread.
	 */
	public static void checkTransaction() throws TMException {
		GTID gtid = expected.get();
		expected.remove();
		GTID current = ThreadContexts.getAssociatedTransactionID();
		if (gtid != null && !gtid.equals(current)) {
			throw new TMException("the call came in the transaction " + gtid + " but returned in " + current);
		}
	}
}
