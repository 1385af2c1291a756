package jeus.transaction.client;

/**
 * A failure of a call that ran in an imported transaction, with the propagation context to hand
 * back to the caller beside it.
 */
public class TMContextCarrier extends Exception {
	private static final long serialVersionUID = 2894123660378127701L;

	private final byte[] propagationContext;

	public TMContextCarrier(Exception cause, byte[] propagationContext) {
		super(cause);
		this.propagationContext = propagationContext;
	}

	public byte[] getPropagationContext() {
		return propagationContext;
	}
}
