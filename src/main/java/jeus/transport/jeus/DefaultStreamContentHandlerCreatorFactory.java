package jeus.transport.jeus;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * The standard message codec, resolving classes through the loader of the network classes.
 */
public class DefaultStreamContentHandlerCreatorFactory implements StreamContentHandlerCreatorFactory {
	public StreamContentHandlerCreator createStreamContentHandlerCreator() {
		return new ContentHandlerCreator();
	}
}
