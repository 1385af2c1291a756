package jeus.transaction;

/**
 * Recovers one registered resource again: its in-doubt branches are completed as the transaction
 * log decides.
 */
public class RecoveryThread extends Thread {
	private final XAResourceFactory factory;

	public RecoveryThread(XAResourceFactory factory) {
		super("RecoveryThread");
		this.factory = factory;
	}

	/**
	 * A factory that was never registered has no name in the log, so nothing is recovered.
	 */
	@Override
	public void run() {
		RecoverableResource resource = TMCommonService.findRegisteredResource(factory);
		if (resource != null) {
			TMCommonService.manager.registerNamedXAResourceFactory(resource);
		}
	}
}
