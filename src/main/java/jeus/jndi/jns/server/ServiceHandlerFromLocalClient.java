/*
 * Handles naming-listener requests that come from a client in the same process, registering and
 * removing them on the shared DirService. Registration takes a scope when one is given and
 * otherwise a SearchFilter built from the filter expression. Removal identifies the listener by a
 * loopback NodeInfo with port 0 plus the listener ID. Every failure is turned into a
 * NamingException.
 */
package jeus.jndi.jns.server;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.server.repository.SearchFilter;
import jeus.net.impl.NodeInfo;
import jeus.util.message.JeusMessage_JNSServer;
import jeus.util.net.NetworkConstants;

public class ServiceHandlerFromLocalClient extends ServiceHandler {
	/**
	 * A non-null scope selects scope registration and ignores filterExpr. Otherwise filterArgs, if
	 * any, are put into filterExpr through SearchFilter.format. type must be non-null because its
	 * int value is passed in both branches. The node argument is null here.
	 */
	public void handleAddNamingListener(Integer listenerID, String name,
			Integer type, Integer scope, String filterExpr, Object[] filterArgs,
			SearchControls cons) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._142_LEVEL)) {
			logger.log(JeusMessage_JNSServer._142_LEVEL, JeusMessage_JNSServer._142);
		}

		try {
			if (scope != null) {
				dirService.addNamingListener(null, name, listenerID, scope,
						type.intValue());
			} else {
				SearchFilter filter;

				if(filterArgs != null) {
					filter = new SearchFilter(SearchFilter.format(filterExpr, filterArgs));
				} else {
					filter = new SearchFilter(filterExpr);
				}
				dirService.addNamingListener(null, name, listenerID, filter,
						cons, type.intValue());
			}

			if (logger.isLoggable(JeusMessage_JNSServer._144_LEVEL)) {
				logger.log(JeusMessage_JNSServer._144_LEVEL, JeusMessage_JNSServer._144,
						listenerID);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._145_LEVEL)) {
				logger.log(JeusMessage_JNSServer._145_LEVEL, JeusMessage_JNSServer._145,
						listenerID);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}

	public void handleRemoveNamingListener(Integer listenerID)
			throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._146_LEVEL)) {
			logger.log(JeusMessage_JNSServer._146_LEVEL, JeusMessage_JNSServer._146);
		}

		try {
			// The listener is looked up by this loopback NodeInfo on port 0 together with
			// listenerID.
			dirService.removeNamingListener(new NodeInfo(
					NetworkConstants.LOCAL_LOOPBACK_ADDRESS, 0), listenerID);

			if (logger.isLoggable(JeusMessage_JNSServer._148_LEVEL)) {
				logger.log(JeusMessage_JNSServer._148_LEVEL,
						JeusMessage_JNSServer._148, listenerID);
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._149_LEVEL)) {
				logger.log(JeusMessage_JNSServer._149_LEVEL,
						JeusMessage_JNSServer._149);
			}

			throw JNDIUtil.makeNamingException(e);
		}
	}
}
