package jeus.server.config;

import jeus.node.NodeManagerService;
import jeus.server.JeusEnvironment;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The domain admin server's handler of servers added to and removed from the domain: besides the
 * runtime list, it keeps the node manager's map of servers to nodes and observes the node name of
 * each added server. The admin server cannot remove itself while it runs.
 */
public class ServerAddRemoveHandler extends ServerAddRemoveHandlerInMS {
    @Override
    public void add(Observable observable, String id, ServerType target) {
        if (addServer(observable, id, target)) {
            NodeManagerService.getInstance().update(target.getNodeName(), id);
            observable.add(new NodeNameTypeObserver(id));
        }
    }

    @Override
    public void remove(Observable observable, String id, ServerType target) {
        if (id.equals(JeusEnvironment.getCurrentServerName())) {
            if (logger.isLoggable(JeusMessage_Configuration._24_LEVEL)) {
                logger.log(JeusMessage_Configuration._24_LEVEL, JeusMessage_Configuration._24, id);
            }
            addServerChange(observable, id, ConfigurationChange.ACTION.REMOVE).setPending(target, null, target);
        } else if (removeServer(observable, id, target)) {
            NodeManagerService.getInstance().removeNodeFromServer(id);
        }
    }
}
