package jeus.gms.listener;

/**
 * Receives the membership events of a group: joins, readiness, planned shutdowns, suspected and
 * confirmed failures and changes of the group leader.
 */
public interface MembershipListener extends Listener {

    void processJoin(JoinNotification notification);

    void processJoinedAndReady(JoinedAndReadyNotification notification);

    void processPlannedShutdown(PlannedShutdownNotification notification);

    void processFailureSuspected(FailureSuspectedNotification notification);

    void processFailure(FailureNotification notification);

    void processGroupLeadership(GroupLeadershipNotification notification);
}
