package jeus.gms.listener;

/**
 * Is chosen to recover, for the component it was registered for, a member that failed. No fence is
 * raised for it: the listener raises its own.
 */
public interface FailureRecoveryWithoutLockListener extends Listener {

    void processFailureRecoveryWithoutLock(FailureRecoveryNotification notification);
}
