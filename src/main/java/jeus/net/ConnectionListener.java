package jeus.net;

import java.io.IOException;

/**
 * Receives the events of one socket stream: messages, the ACCEPTED reply on the connecting side,
 * the end of the connection (a null exception for a requested close) and drained writes.
 * runDelegatedTask chooses the thread that handles each message; getPiggybackData gives the data
 * sent with a control packet.
 */
public interface ConnectionListener extends MessageHandler {
	void connectionConnected(SocketStream socketStream) throws IOException;

	void connectionAccepted(SocketStream socketStream, int connectionType, Object piggybackedData) throws Exception;

	void connectionClosed(Exception exception, SocketStream socketStream);

	void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message);

	Object getPiggybackData(int msgType, SocketStream socketStream, Object piggybackedData);

	void writeDone(SocketStream socketStream);
}
