/*
 * Reacts to a change of a server's node name. Only on the admin server does it pass the new node
 * name to NodeManagerService and ensure an activated child change for "nodeName" exists under the
 * source's change.
 */
package jeus.server.config;

import jeus.node.NodeManagerService;
import jeus.server.Server;

public class NodeNameTypeObserver extends AbstractModifyObserver implements Observer<String> {
    public NodeNameTypeObserver(String serverName) {
        this.serverName = serverName;

        query = "nodeName";
    }

    @Override
    public void update(Observable source, String oldValue, String newValue) {
        if (Server.getInstance().isAdminServer()) {
            // update in nodeManager
            NodeManagerService.getInstance().update(newValue, this.serverName);

            ConfigurationChange root = source.getChange();
            ConfigurationChange child = root.getChildChange(getQuery());
            // Creates the child only when absent, so an existing child is left as it is.
            if (child == null) {
                child = new ConfigurationChange(getQuery());
                child.setActivated();
                root.addChildChange(child);
            }
        }

    }
}
