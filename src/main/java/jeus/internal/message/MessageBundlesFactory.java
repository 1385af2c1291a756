package jeus.internal.message;

import jeus.util.message.JeusMessageBundles;

/**
 * Gives the text of a catalogue message by id, with its arguments, for the messages that are
 * thrown rather than logged.
 */
public class MessageBundlesFactory {
    private static final MessageBundlesFactory instance = new MessageBundlesFactory();

    public static MessageBundlesFactory getInstance() {
        return instance;
    }

    public String getMessageString(int messageId, Object... args) {
        return JeusMessageBundles.getMessage(messageId, args);
    }
}
