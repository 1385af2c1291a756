/*
 * Holds the connect protocol's marker bytes, request opcode and one-byte reply statuses.
 */
package jeus.net;

public interface SockPassConstants {
	byte MAGIC[] = {'/', 'M', 'i', 'k', 'S', 'Y', 'T'};
	byte OP_CON_REQ = 100;

	// protocol
	int SOCKPASS_SUCCESS = 1;
	int SOCKPASS_FAIL = 100;
	int SOCKPASS_DEST_NOT_FOUND = 2;
}
