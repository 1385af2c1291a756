package jeus.management.remote.jeusmp;

import javax.management.remote.generic.MessageConnection;

import jeus.management.remote.generic.MessageReader;

/**
 * A JMX message connection that can push its incoming messages to a reader instead of
 * queueing them for readMessage.
 */
public interface IMessageConnection extends MessageConnection {
	void setMessageReader(MessageReader messageReader);
}
