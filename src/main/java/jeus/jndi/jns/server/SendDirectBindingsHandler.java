/*
 * Called synchronously from JNSServer.processJoin for one joining member. It reads the directory's
 * replication items, each an array of name, object, Environment and Attributes. It sends the
 * qualifying bindings point to point through GMS. A failure on one item is logged with its name,
 * and the loop goes on with the next.
 */
package jeus.jndi.jns.server;

import static jeus.util.message.JeusMessage_JNSServer.*;

import java.util.List;

import javax.naming.directory.Attributes;

import jeus.gms.JeusGMS;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.Message;
import jeus.util.Serializer;
import jeus.util.logging.JeusLogger;

/**
 * Sends each replicable direct binding in the local directory to a joining member as a code 301
 * request.
 */
class SendDirectBindingsHandler implements Runnable {

	private JeusGMS gms;
	private String member;
			
	private static JeusLogger logger = (JeusLogger)JeusLogger.getLogger("jeus.jndi.jns.server");

	public SendDirectBindingsHandler(JeusGMS gms, String member) {
		this.gms = gms;
		this.member = member;
	}

	public void run() {
		// One Environment is reused for every outgoing message; fromInt overwrites it for each
		// item.
		Environment env = new Environment();
		DirService dirService = DirService.getDirService();
		if (logger.isLoggable(_52_LEVEL))
			logger.log(_52_LEVEL, _52, member);

		List<Object[]> items = dirService.getReplicationItems();
		for (Object[] item : items) {
			String name = (String)item[0];
			Object obj = item[1];
			Environment bindEnv = (Environment)item[2];
			Attributes attrs = (Attributes)item[3];
			try {
				if (JNDIUtil.isReplicateBinding(obj, bindEnv)) {
					if (bindEnv.getDirectBind()) {
						// Copies the binding's flags, then sets forced bind and clears direct bind
						// in the outgoing copy only. The stored bindEnv is not changed.
						env.fromInt(bindEnv.toInt());
						env.setForcedBind(true);
						env.setDirectBind(false);

						Message replicateRequest = new Message(301, env, name, obj);
						// Attributes go under key 5 only when the binding has them.
						if (attrs != null)
							replicateRequest.put(5, attrs);

						// Sent to the joining member's message component alone.
						gms.sendMessage(JNSServer.JNS_SERVER_MSG_COMPONENT_NAME, member, new Serializer().serialize(replicateRequest));
					}
				}
			} catch (Exception ex) {
				if (logger.isLoggable(_176_LEVEL))
					logger.log(_176_LEVEL, _176, name, ex);
			}
		}

		if (logger.isLoggable(_55_LEVEL))
			logger.log(_55_LEVEL, _55);
	}
}
