package jeus.util.message;

import jeus.util.ErrorMsgManager;

/**
 * The text of a catalogue message by its id, as exception messages use it.
 */
public final class JeusMessageBundles {
    private JeusMessageBundles() {
    }

    public static String getMessage(int id, Object... args) {
        return ErrorMsgManager.getLocalizedString(id, args);
    }
}
