package jeus.sessionmanager.distributed;

import jeus.sessionmanager.Router;

/**
 * Router in the style of a load balancer's sticky route: the id is the internal id followed by
 * '.' and the route of the server that holds the session. Without a route ids are left as they
 * are.
 */
public class DistributedJkRouter implements Router {
    private static final long serialVersionUID = 1L;

    private final String route;

    public DistributedJkRouter() {
        this(null, null);
    }

    /**
     * @param serverId the name of this server, the route when none is given
     * @param route    the route this server's session ids carry
     */
    public DistributedJkRouter(String serverId, String route) {
        this.route = route != null ? route : serverId;
    }

    public String makeId(String internalId) {
        return route == null ? internalId : internalId + '.' + route;
    }

    public String getInternalId(String id) {
        int dot = id.lastIndexOf('.');
        return dot < 0 ? id : id.substring(0, dot);
    }

    public String getRoute(String id) {
        int dot = id.lastIndexOf('.');
        return dot < 0 ? null : id.substring(dot + 1);
    }
}
