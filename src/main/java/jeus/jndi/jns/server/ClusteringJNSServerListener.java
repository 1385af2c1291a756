package jeus.jndi.jns.server;

import jeus.gms.JeusGMS;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.jndi.jns.common.Message;
import jeus.util.Serializer;

/**
 * Receives the naming messages other members of the cluster broadcast (replicated bindings,
 * renames, drops) and applies them to this server's directory. The server's own broadcasts are
 * skipped.
 */
public class ClusteringJNSServerListener implements MessageListener {
	private final JeusGMS gms;

	public ClusteringJNSServerListener(JeusGMS gms) {
		this.gms = gms;
	}

	public void processMessage(MessageNotification notification) {
		if (gms.getServerToken().equals(notification.getMemberToken())) {
			return;
		}
		try {
			Message msg = (Message) new Serializer().deserialize(notification.getMessage());
			new ServiceHandlerFromServer().handle(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
