/*
 * Starts and stops the naming server inside the current JEUS server, through one shared instance
 * made by getJNSServer. Its export method starts a network acceptor on the chosen thread pool.
 * When the server is clustered, export also registers this object for membership events and a
 * ClusteringJNSServerListener for naming messages with the cluster group management service.
 * unexport undoes these steps, and it uses the directory and acceptor that export set, so export
 * must run first. As a membership listener it sends local direct bindings to each joining member
 * and calls handleDropDLR with the token of a member that shut down or failed.
 */
package jeus.jndi.jns.server;

import static jeus.util.message.JeusMessage_JNSServer.*;

import java.io.IOException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.descriptor.jeusserver.JNDIServerDescriptor;
import jeus.gms.JEUSGMSException;
import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NamingServerException;
import jeus.net.SocketStream;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.SystemThreadPoolFactory;
import jeus.util.Serializer;
import jeus.util.logging.JeusLogger;

/**
 * The <code>JNSServer</code> class starts and stops the JEUS Naming Server
 * (JNS), which provides naming services in a JEUS server. In a clustered
 * server it uses the JEUS Group Management Service (GMS) to exchange bindings
 * with the other members.
 */
public class JNSServer implements MembershipListener {
	private static final JeusLogger logger = (JeusLogger)JeusLogger.getLogger("jeus.jndi");
	
	/**
	 * The single instance, created on the first getJNSServer call. It keeps the thread pool picked
	 * from the first descriptor.
	 */
	private static JNSServer jnsServer;
	/**
	 * Assigned at the end of a successful export; unexport calls destroy on it without a null
	 * check.
	 */
	private static DirService dirService; 
	private ManagedThreadPool jnsServerThreadPool;
	
	/**
	 * Non-null only after export has found the server clustered. Every cluster step
	 * (deregistration, broadcastToServers) is guarded on it.
	 */
	private JeusGMS gms;
	private ClusteringJNSServerListener clusteringJNSListener;
	
	private static JNSServerAcceptor jnsServerAcceptor;

	protected static final String JNS_SERVER_MSG_COMPONENT_NAME = "JNSServer-Message";
	protected static final String JNS_SERVER_COMPONENT_NAME ="JNSServer";

	/**
	 * Pool choice: a dedicated pool named "JNSServer" only when the descriptor has a thread
	 * pooling descriptor with useShared false. A null descriptor, a missing pooling descriptor or
	 * useShared true all give the shared system pool.
	 */
	private JNSServer(JNDIServerDescriptor desc) {
		
		if (logger.isLoggable(_1_LEVEL))
			logger.log(_1_LEVEL, _1);

		ThreadPoolingDescriptor threadPoolDesc;
		if (desc != null) {
			
			threadPoolDesc = desc.getThreadPoolingDescriptor();			
			if (threadPoolDesc != null)
				if (threadPoolDesc.isUseShared()) {
					jnsServerThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
				} else {
					jnsServerThreadPool = SystemThreadPoolFactory.createThreadPool(JNS_SERVER_COMPONENT_NAME, threadPoolDesc);
				}
			else {
				jnsServerThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
			}
		} else {
			jnsServerThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();
		}
		
		if (logger.isLoggable(_9_LEVEL))
			logger.log(_9_LEVEL, _9);
	}
	
	/**
	 * Get the <code>JNSServer</code> instance.
	 * 
	 * @param desc Descriptor that is used to get the thread pool. 
	 * 
	 * @return	The JNSServer instance
	 */
	public static JNSServer getJNSServer(JNDIServerDescriptor desc) {
		
		// Later calls return the existing instance and ignore desc, so a second descriptor cannot
		// change the pool.
		if (jnsServer == null) {
			jnsServer = new JNSServer(desc);
		}
		
		return jnsServer;
	}

	/**
	 * This method is used to start the JEUS Naming Server. 
	 * 
	 * @exception IOException	Thrown if any error occurs 
	 */
	public void export() throws IOException {
		logger.log(_10_LEVEL, _10);
		
		jnsServerAcceptor = new JNSServerAcceptor(jnsServerThreadPool);
		
		JEUSServerDescriptor serverDes = JEUSConfigurationRoot.getInstance().getServerDescriptor();
		
		// Reads the server descriptor here, while processJoin reads the runtime server descriptor.
		if (serverDes.isClustered()) {
			gms = JEUSGroupManagementService.getJeusClusterGMS();
			
			clusteringJNSListener = new ClusteringJNSServerListener(gms);
			
			// There are two registrations. This object receives membership notifications;
			// clusteringJNSListener receives messages sent to JNS_SERVER_MSG_COMPONENT_NAME, as
			// broadcastToServers and SendDirectBindingsHandler do.
			gms.registerListener(this, JNS_SERVER_COMPONENT_NAME, true);
			gms.registerListener(clusteringJNSListener, JNS_SERVER_MSG_COMPONENT_NAME, true);
		}

		try {
			jnsServerAcceptor.export();
		} catch (IOException e) {
			// A failed acceptor export removes both listeners before rethrowing, so no GMS
			// callbacks arrive for a server that never started; dirService is left unset.
			if (gms != null) {
				gms.deregisterListener(this, JNS_SERVER_COMPONENT_NAME);
				gms.deregisterListener(clusteringJNSListener, JNS_SERVER_MSG_COMPONENT_NAME);
			}
			throw e;
		}

		dirService = DirService.getDirService();
		
		logger.log(_22_LEVEL, _22);
	}
	
	public void unexport() throws NamingServerException {
	
		if (logger.isLoggable(_23_LEVEL))
			logger.log(_23_LEVEL, _23);
	
		// Order of teardown: destroy the directory, stop the acceptor, then leave the group.
		dirService.destroy();	
	
		if (logger.isLoggable(_27_LEVEL))
			logger.log(_27_LEVEL, _27);
		
		jnsServerAcceptor.unexport();
		
		if (gms != null) {
			gms.deregisterListener(this, JNS_SERVER_COMPONENT_NAME);
			gms.deregisterListener(clusteringJNSListener, JNS_SERVER_MSG_COMPONENT_NAME);
		}
	
		logger.log(_30_LEVEL, _30);	
	}

	/**
	 * Without clustering the message is dropped silently; serialization and send errors are
	 * printed, not thrown to the caller.
	 */
	public void broadcastToServers(Message request) {
		if (gms != null)
			try {
			gms.sendMessage(JNS_SERVER_MSG_COMPONENT_NAME, new Serializer().serialize(request));
		} catch (JEUSGMSException e) {			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Depends on the acceptor that export created.
	 */
	public boolean broadcastToClients(SocketStream sockStream, Message request) {
		return jnsServerAcceptor.broadcastToClients(sockStream, request);
	}
	
	public static JeusLogger getLogger() {
		return logger;
	}

	public ManagedThreadPool getJnsServerThreadPool() {
		return jnsServerThreadPool;
	}

	/**
	 * Runs SendDirectBindingsHandler on the notification thread, so this callback returns only
	 * after every binding has been sent to the joining member.
	 */
	public void processJoin(JoinNotification notification) {
		JEUSServerDescriptor serverDes = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
	
		if (serverDes.isClustered()) {
			if (logger.isLoggable(_401_LEVEL)) 
				logger.log(_401_LEVEL, _401, notification.getMemberToken());

			new SendDirectBindingsHandler(gms, notification.getMemberToken()).run();
		}
	}
	
	public void processJoinedAndReady(JoinedAndReadyNotification notification) {
	}

	/**
	 * Handled exactly like processFailure: the member token is passed to a fresh
	 * ServiceHandlerFromServer, and any exception is printed.
	 */
	public void processPlannedShutdown(PlannedShutdownNotification notification) {
		if (logger.isLoggable(_402_LEVEL)) {
			logger.log(_402_LEVEL, _402, notification.getMemberToken());
		}

		String memberTocken = notification.getMemberToken();

		ServiceHandlerFromServer serviceHanelr = new ServiceHandlerFromServer();
		
		try {
			serviceHanelr.handleDropDLR(memberTocken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processFailureSuspected(FailureSuspectedNotification notification) {
	}

	public void processFailure(FailureNotification notification) {
		if (logger.isLoggable(_403_LEVEL)) { 
			logger.log(_403_LEVEL, _403, notification.getMemberToken());
		}
		
		String memberTocken = notification.getMemberToken();
	
		ServiceHandlerFromServer serviceHanelr = new ServiceHandlerFromServer();
	
		try {
			serviceHanelr.handleDropDLR(memberTocken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processGroupLeadership(GroupLeadershipNotification notification) {
	}
}
