package jeus.gms.listener;

/**
 * Receives the messages sent to the component it was registered for.
 */
public interface MessageListener extends Listener {

    void processMessage(MessageNotification notification);
}
