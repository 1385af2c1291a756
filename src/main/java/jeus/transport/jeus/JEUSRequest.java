package jeus.transport.jeus;

import jeus.transport.Request;

/**
 * A request received over a "jeus" transport, with the id its response is written under.
 */
public class JEUSRequest implements Request {
	private final Object message;
	private final int replyID;

	public JEUSRequest(Object message, int replyID) {
		this.message = message;
		this.replyID = replyID;
	}

	public Object getMessage() {
		return message;
	}

	public int getReplyID() {
		return replyID;
	}
}
