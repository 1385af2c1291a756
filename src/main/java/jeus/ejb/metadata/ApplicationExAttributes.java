package jeus.ejb.metadata;

/**
 * How an application exception is treated: whether subclasses are application exceptions too,
 * and whether it rolls the transaction back.
 */
public class ApplicationExAttributes {
	private final boolean inherited;
	private final boolean rollback;

	public ApplicationExAttributes(boolean inherited, boolean rollback) {
		this.inherited = inherited;
		this.rollback = rollback;
	}

	public boolean isInherited() {
		return inherited;
	}

	public boolean isRollback() {
		return rollback;
	}
}
