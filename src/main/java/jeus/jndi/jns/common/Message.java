package jeus.jndi.jns.common;

import java.io.Serializable;

import jeus.jndi.JNSConstants;

/**
 * One naming protocol message: an operation code, a message type, the binding environment and
 * numbered item slots (see the slot constants of JNSConstants). Requests are of type 1; the
 * naming events the server pushes to a client are of type 2.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = -3530489532347093375L;

	public static final int REQUEST = 1;
	public static final int EVENT = 2;

	private final int code;
	private final int type;
	private final Environment env;
	private Object[] items = new Object[JNSConstants.DEFAULT_ITEM_LENGTH];

	public Message(int code, Environment env) {
		this(REQUEST, code, env);
	}

	public Message(int type, int code, Environment env) {
		this.type = type;
		this.code = code;
		this.env = env;
	}

	/**
	 * first and second go to slots 0 and 1.
	 */
	public Message(int code, Environment env, Object first, Object second) {
		this(code, env);
		items[JNSConstants.FIRST] = first;
		items[JNSConstants.SECOND] = second;
	}

	public void put(int slot, Object item) {
		if (slot >= items.length) {
			Object[] grown = new Object[slot + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[slot] = item;
	}

	/**
	 * A slot never set reads as null.
	 */
	public Object get(int slot) {
		return slot < items.length ? items[slot] : null;
	}

	public int getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	public Environment getEnvironment() {
		return env;
	}

	public String toString() {
		return "Message[code=" + code + ", type=" + type + ", env=" + env + "]";
	}
}
