/*
 * Registers the Console module's message class with ErrorMsgManager; it declares no message fields
 * of its own.
 */
package jeus.util.message;

import jeus.util.ErrorMsgManager;

public class JeusMessage_Console extends JeusMessage {
    public static final String moduleName = "Console";

    static {
        ErrorMsgManager.init(JeusMessage_Console.class);
    }
}
