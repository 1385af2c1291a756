package jeus.ejb.metadata;

import java.util.concurrent.TimeUnit;

import javax.ejb.LockType;

/**
 * The lock a singleton method takes under container-managed concurrency, with its access timeout.
 * A null lock type means WRITE, the default.
 */
public class LockAttr extends AccessTimeoutHolder {
	private final LockType lockType;

	public LockAttr(LockType lockType, long accessTimeout, TimeUnit timeUnit) {
		super(accessTimeout, timeUnit);
		this.lockType = lockType == null ? LockType.WRITE : lockType;
	}

	public LockType getLockType() {
		return lockType;
	}
}
