package jeus.transport.jeus;

import jeus.io.handler.StreamContentHandlerCreator;

/**
 * Gives a "jeus" transport the codec of its messages.
 */
public interface StreamContentHandlerCreatorFactory {
	StreamContentHandlerCreator createStreamContentHandlerCreator();
}
