package jeus.util.message;

/**
 * Base of the message catalogues. A catalogue declares its <code>moduleName</code> and, per
 * message, <code>_N</code>, <code>_N_LEVEL</code> and <code>_N_MSG</code>, and registers them
 * with {@link jeus.util.ErrorMsgManager#init(Class)} in its last static block.
 */
public abstract class JeusMessage {
}
