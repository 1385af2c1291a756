package jeus.sessionmanager.distributed.network;

/**
 * Opcodes, flags and error codes of the session packets exchanged between servers. A reply
 * carries the request's opcode plus {@link #REPLY}, an error reply plus {@link #ERROR} and an
 * index of {@link #ERRCODE}.
 */
public interface SCConstants {
    int PING = 5;
    int MIGRATE = 256;
    int REMOVE = 258;
    int BACKUP = 259;

    int REPLY = 65536;
    int ERROR = 131072;

    /**
     * Flag of migrate and remove: the session is looked for among the backups.
     */
    int FROM_BACKUP = 4;

    /**
     * Flag of migrate: the session is looked for among the backups and the own sessions.
     */
    int FULL_SEARCH = 8;

    int NOT_FOUND = 2;

    String[] ERRCODE = {"no error", "invalid request", "session not found", "session manager not found",
            "connection closed", "handling failed"};
}
