package jeus.sessionmanager.distributed.network;

/**
 * States of the session manager of another server, as followed from group membership; each
 * value indexes {@link #STATUS}, 0 being a server not seen yet.
 */
public interface SessionClusterStatus {
    int JOIN = 1;
    int READY = 2;
    int STOP = 3;
    int FAIL = 4;
    int REJOIN = 5;
    int REJOIN_STOP = 6;

    String[] STATUS = {"NONE", "JOIN", "READY", "STOP", "FAIL", "REJOIN", "REJOIN_STOP"};
}
