package jeus.io.handler;

import java.net.Socket;

import jeus.io.Selector;

/**
 * One connection as the selectors see it: its socket, whether it is registered, and the selector
 * action (register, update, cancel) pending for it.
 */
public interface StreamHandler {
	Socket getSocket();

	void setSelector(Selector selector);

	boolean isRegistered();

	boolean isClosed();

	void close(Exception cause);

	boolean isRegisterActionState();

	boolean isUpdateActionState();

	boolean isCancelActionState();

	void setRegisterAction();

	void setUpdateAction();

	void setCancelAction();
}
