package jeus.server.config;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.observer.ModifyEntriesHandler;
import jeus.server.config.observer.ModifyEntriesHandlerWrapper;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.observer.ModifyObserver;
import jeus.server.config.observer.SimpleListObserver;

/**
 * Wraps the handlers of list and bean changes into the observers that are registered with an
 * Observable.
 */
public class ObserverFactory {
    public static Observer getObserver(ListHandler handler) {
        return new SimpleListObserver(handler);
    }

    public static Observer getObserver(ModifyHandler handler) {
        return new ModifyObserver(handler);
    }

    public static Observer getObserver(ModifyEntriesHandler handler) {
        return new ModifyObserver(new ModifyEntriesHandlerWrapper(handler));
    }
}
