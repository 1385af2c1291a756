/*
 * Keeps the listener list in the configuration in step with running unified transport servers,
 * keyed by the listener's name. add fills defaults, then binds and starts a server, and appends
 * the entry only once the start succeeds. remove stops the running server before dropping the
 * entry. modify reacts only to a changed read timeout, applying it to the live server's config and
 * to every matching list entry.
 */
package jeus.server.config;

import java.util.List;

import jeus.server.config.observer.ListModifyHandler;
import jeus.transport.TransportConfig;
import jeus.transport.TransportFactory;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ListenerType;

public class ListenerTypeHandler implements ListModifyHandler<ListenerType> {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    @Override
    public String getQuery() {
        return "listener";
    }

    @Override
    public String getId() {
        return "name";
    }

    @Override
    public void add(Observable source, String id, ListenerType value) {
        // A name that already has a running server is rejected with a warning, and the list is
        // left untouched.
        if (UnifiedTransportServer.getUnifiedTransportServer(id) != null) {
            logger.warning("Failed to add new listener [" + id + "], it already exists");
            return;
        }

        // Defaults are filled before the transport config is built from the listener, so that
        // unset fields carry values.
        XmlUtils.fillDefault(value);

        UnifiedTransportServer utServer = null;
        try {
            TransportFactory transportFactory = TransportFactory.getTransportFactory("unification");
            TransportConfig config = TransportConfigHelper.createTransportConfig(value);
            utServer = (UnifiedTransportServer) transportFactory.bind(config);
            utServer.start();

            UnifiedTransportServer.dumpUnifiedTransportServers();
        } catch (Throwable t) {
            logger.warning("Failed to add new listener", t);
            if (utServer != null) {
                try {
                    utServer.stop();
                } catch (Throwable t2) {
                    logger.warning("Failed to stop listener", t2);
                }
            }
            return;
        }

        // Reached only after a successful start.
        List<ListenerType> listenerTypeList = (List) Utils.read(source.getRootObject(), getQuery());
        listenerTypeList.add(value);

        return;
    }

    @Override
    public void remove(Observable source, String id, ListenerType value) {
        UnifiedTransportServer utServer = UnifiedTransportServer.getUnifiedTransportServer(id);
        // No running server means nothing happens at all, and a list entry with this name is not
        // removed either.
        if (utServer == null)
            return;

        try {
            utServer.stop();

            // The entry is removed only if stop returns normally. A failing stop is logged and the
            // entry stays.
            List<ListenerType> listenerTypeList = (List) Utils.read(source.getRootObject(), getQuery());
            listenerTypeList.remove(value);
        } catch (Throwable t) {
            logger.warning("Failed to stop listener", t);
        }

        return;
    }

    @Override
    public void modify(Observable source, String id, ListenerType oldValue, ListenerType newValue) {
        UnifiedTransportServer utServer = UnifiedTransportServer.getUnifiedTransportServer(id);
        if (utServer == null) {
            logger.warning("Not exists listener [" + id + "]");
            return;
        }

        // Only the read timeout is compared, and other differences between the old and new value
        // are ignored.
        if (oldValue.getReadTimeout().equals(newValue.getReadTimeout()) == false) {
            utServer.getConfig().setReadTimeout(newValue.getReadTimeout());

            // update
            List<ListenerType> listenerTypeList = (List) Utils.read(source.getRootObject(), getQuery());
            // Updates every entry whose name equals the id, not just the first.
            for (ListenerType listenerType : listenerTypeList) {
                if (listenerType.getName().equals(id)) {
                    listenerType.setReadTimeout(newValue.getReadTimeout());
                }
            }
        }
        return;
    }
}
