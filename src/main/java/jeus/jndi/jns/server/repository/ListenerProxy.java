package jeus.jndi.jns.server.repository;

import javax.naming.Binding;
import javax.naming.event.EventContext;

import jeus.jndi.jns.common.Message;
import jeus.net.SocketID;

/**
 * The server side of one naming listener, registered on the node of its target name. An event
 * within its scope (or, with a filter, on a node the filter accepts) becomes a type 2 message
 * that the subclass delivers to the client.
 */
public abstract class ListenerProxy {
    private final SocketID owner;
    private final Integer listenerID;
    private final Node target;
    private final int scope;
    private final SearchFilter filter;

    protected ListenerProxy(SocketID owner, Integer listenerID, Node target, int scope, SearchFilter filter) {
        this.owner = owner;
        this.listenerID = listenerID;
        this.target = target;
        this.scope = scope;
        this.filter = filter;
    }

    /**
     * The key of the listener within its node: the client's id plus the listener number.
     */
    public Object getID() {
        return owner + "#" + listenerID;
    }

    public Node getTarget() {
        return target;
    }

    public void notify(int type, Binding newBd, Binding oldBd, Node node) throws Exception {
        boolean inScope = scope == EventContext.SUBTREE_SCOPE || node == target
                || (scope == EventContext.ONELEVEL_SCOPE && node.getParent() == target);
        if (!inScope || (filter != null && !filter.check(node.getAttrs()))) return;

        Message event = new Message(Message.EVENT, 213, null);
        event.put(9, listenerID);
        event.put(10, type);
        event.put(3, newBd);
        event.put(4, oldBd);
        deliver(event);
    }

    protected abstract void deliver(Message event) throws Exception;
}
