package jeus.management.j2ee;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;

import javax.management.Description;
import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

import jeus.net.SocketID;
import jeus.server.JeusServerException;
import jeus.server.service.JEUSServiceMBean;
import jeus.transport.unification.UnifiedTransportServerInfo;
import jeus.util.ArrayUtil;

/**
 * <code>J2EEServerMBean</code> interface defines J2EE information and
 * management about the server.
 */
@Description("서버에 대한 정보 및 제어 기능을 제공한다." + "이 MBean은 서버의 동작에 따라 발생하는 이벤트들을 정의하고 있으며, 버전, 벤더, JVM 정보를 제공한다.")
public interface J2EEServerMBean extends JEUSServiceMBean, EventProvider {
	/** The J2EE type. */
	String J2EE_TYPE = "J2EEServer";

	/** Event types. */
	String EVENT_CONTAINER_BOOT = "jeus.enginecontainer.boot";
	/**
	 * These boot and down event types, like EVENT_CONTAINER_BOOT, belong to none of
	 * deployEventType, containerEventType or engineEventType. So they are not in eventType and are
	 * not declared in eventNotificationInfo, and moving one into a group array is what makes it
	 * advertised.
	 */
	String EVENT_ENGINE_PRE_BOOT = "jeus.engine.preboot";
	String EVENT_ENGINE_POST_BOOT_SUCCESS = "jeus.engine.postboot.success";
	String EVENT_ENGINE_POST_BOOT_FAIL = "jeus.engine.postboot.fail";
	/**
	 * The container down type uses the jeus.container prefix, not jeus.enginecontainer like the
	 * boot and start/stop container events, so a prefix match on jeus.enginecontainer does not
	 * catch it.
	 */
	String EVENT_CONTAINER_DOWN = "jeus.container.down";
	String EVENT_ENGINE_PRE_DOWN = "jeus.engine.predown";
	String EVENT_ENGINE_POST_DOWN_SUCCESS = "jeus.engine.postdown.success";
	String EVENT_ENGINE_POST_DOWN_FAIL = "jeus.engine.postdown.fail";
	/**
	 * The four deploy types form deployEventType in this order. The string values are the
	 * notification types listeners filter on, so changing a value changes what existing filters
	 * match.
	 */
	String EVENT_PREDEPLOY = "jeus.deploy.predeploy";
	String EVENT_POSTDEPLOY = "jeus.deploy.postdeploy";
	String EVENT_PREUNDEPLOY = "jeus.deploy.preundeploy";
	String EVENT_POSTUNDEPLOY = "jeus.deploy.postundeploy";
	/**
	 * Container start/stop types share the jeus.enginecontainer. prefix with EVENT_CONTAINER_BOOT
	 * and with the engine start/stop types below, so a prefix match on jeus.enginecontainer.
	 * covers all three sets.
	 */
	String EVENT_CONTAINER_PRE_START = "jeus.enginecontainer.prestart";
	String EVENT_CONTAINER_POST_START = "jeus.enginecontainer.poststart";
	String EVENT_CONTAINER_PRE_STOP = "jeus.enginecontainer.prestop";
	String EVENT_CONTAINER_POST_STOP = "jeus.enginecontainer.poststop";
	/**
	 * Engine start/stop types sit under jeus.enginecontainer.engine, while the engine boot and
	 * down types above use jeus.engine, so a filter on one prefix misses the other group. Each of
	 * the three group arrays holds four entries and gets one MBeanNotificationInfo, all with the
	 * same notification class.
	 */
	String EVENT_ENGINE_PRE_START = "jeus.enginecontainer.engine.prestart";
	String EVENT_ENGINE_POST_START = "jeus.enginecontainer.engine.poststart";
	String EVENT_ENGINE_PRE_STOP = "jeus.enginecontainer.engine.prestop";
	String EVENT_ENGINE_POST_STOP = "jeus.enginecontainer.engine.poststop";

	/** The deploy event type. */
	String[] deployEventType = { EVENT_PREDEPLOY, EVENT_POSTDEPLOY, EVENT_PREUNDEPLOY, EVENT_POSTUNDEPLOY };

	/** The container event type. */
	String[] containerEventType = { EVENT_CONTAINER_PRE_START, EVENT_CONTAINER_POST_START,
			EVENT_CONTAINER_PRE_STOP, EVENT_CONTAINER_POST_STOP };

	/** The engine event type. */
	String[] engineEventType = { EVENT_ENGINE_PRE_START, EVENT_ENGINE_POST_START, EVENT_ENGINE_PRE_STOP,
			EVENT_ENGINE_POST_STOP };

	/** The event type. */
	String[] eventType = ArrayUtil.concatArrays(new String[][] { deployEventType, containerEventType, engineEventType });

	/** The event info. */
	MBeanNotificationInfo[] eventNotificationInfo = {
			new MBeanNotificationInfo(deployEventType, J2eeNotificationImpl.NOTIFICIATION_CLASS_NAME, "Notify deployment events"),
			new MBeanNotificationInfo(containerEventType, J2eeNotificationImpl.NOTIFICIATION_CLASS_NAME,
					"Notify container control events"),
			new MBeanNotificationInfo(engineEventType, J2eeNotificationImpl.NOTIFICIATION_CLASS_NAME, "Notify engine control events"), };

	/** Actions when resource leak is detected. */
	String RESOURCE_LEAK_NO_ACTION = "NoAction";
	/**
	 * These are the action values for getActionOnResourceLeak and setActionOnResourceLeak. They
	 * are written without spaces, unlike the labels in those methods' Javadoc. The setter's
	 * parameter is a plain String, so its type does not limit callers to these three.
	 */
	String RESOURCE_LEAK_WARNING = "Warning";
	String RESOURCE_LEAK_AUTO_CLOSE = "AutoClose";

	/**
	 * Returns the version of this server.
	 * 
	 * @return server version
	 */
	@Description("JEUS 버전")
	String getserverVersion();

	/**
	 * Returns the vendor of this server.
	 * 
	 * @return vendor
	 */
	@Description("이 서버의 벤더")
	String getserverVendor();

	/**
	 * Returns the ObjectName's String set of JVMs on this server. the
	 * ObjectName corresponds to JVMMBean.
	 * 
	 * @return set of JVMMBeans
	 */
	@Description("이 서버에 대한 JVM의 ObjectName String")
	String[] getjavaVMs();

	/**
	 * Returns ObjectName's String set of applications deployed on this server.
	 * the ObjectName corresponds to J2EEApplicationMBean.
	 * 
	 * @return set of J2EEApplicationMBeans
	 */
	@Description("이 서버에 디플로이 되어있는 어플리케이션의 ObjectName String")
	String[] getdeployedObjects();

	/**
	 * Returns ObjectName's String set of resources which is used by this
	 * server. The ObjectName corresponds to JCAResourceMBean.
	 * 
	 * @return set of JCAResourceMBeans
	 */
	@Description("이 서버에서 사용하는 리소스의 ObjectName String")
	String[] getresources();

	/**
	 * Returns ObjectName's String set of JEUS services provided by this server.
	 * 
	 * @return set of JEUS Services
	 */
	@Description("이 서버에서 제공하는 JEUS 서비스의 ObjectName String")
	String[] getjeusServices();

	/**
	 * Starts containers on standby mode.
	 * 
	 * @return result of this operation
	 */
	boolean startOnStandby(boolean standby);

	/**
	 * Resumes this service.
	 * 
	 * @return result of this operation
	 */
	boolean resume();

	/**
	 * Suspends this service.
	 * 
	 * @param timeout
	 *            time to wait for the job to finish
	 * @return result of this operation
	 */
	boolean suspend(long timeout);

	/**
	 * Halts(process stops) this server. For the reason that this operation is
	 * for JEUS system, {@link SecurityException} will be thrown if other
	 * unprivileged users call this method.
	 * 
	 * @param timeout
	 *            time to wait for the job to finish
	 * @return result of this operation
	 * @throws JeusServerException
	 *             when exit operation is pending
	 */
	@Description("이 서버를 다운(프로세스 종료)한다."
			+ "이 오퍼레이션은 JEUS 시스템을 위한 것으로 권한이 없는 사용자가 호출하면 SecurityException이 발생한다.")
	boolean down(long timeout) throws JeusServerException;

	/**
	 * Returns ObjectNames of engines running on this server.
	 * 
	 * @return ObjectName(J2EEEngine)s of engines
	 */
	@Description("이 서버에서 현재 운영중인 엔진의 ObjectName")
	ObjectName[] getEngines();

	/**
	 * This dummy operation checks if the JVM on this server is actually alive.
	 */
	@Description("현재 이 서버의 JVM이 제대로 동작하는지 확인하는 더미(dummy) 오퍼레이션이다.")
	void checkAlive();

	/**
	 * Dumps thread stack of this server. These thread informations are printed
	 * on the console of the terminal which is attached by this server.
	 */
	@Description("이 서버에 대한 JVM의 쓰레드 스택을 알려준다. 쓰레드 스택 정보는 이 서버가 연결된 터미널의 콘솔로 출력한다.")
	void dumpThread();

	/*
	 * Set & get message for result of ActionOnResourceLeak configuration item.
	 */
	/**
	 * Returns what the Container do when resources are not released like
	 * connection used by webapp(특히 Stateless Container - servlet/jsp, Stateless
	 * SessionBean, MDB). Action can be:
	 * <ul>
	 * <li>No Action: doesn't take any action</li>
	 * <li>Warning: gives a message on stdout(console)</li>
	 * <li>Auto Close: closes resources (ex).</li>
	 * </ul>
	 * 
	 * @return message about ActionOnResourceLeak
	 */
	@Description("컴포넌트(주로 Stateless 컴포넌트 - Servlet/JSP, Stateless 세션빈, MDB)가 사용한 커넥션 등의 리소스가 해제되지 않았을 때 서버가 취할 액션")
	String getActionOnResourceLeak();

	/**
	 * Set what the Container do when resources are not released like connection
	 * used by webapp(특히 컴포넌트(주로 Stateless 컴포넌트 - Servlet/JSP, Stateless 세션빈,
	 * MDB)가 사용한 커넥션 등의 리소스가 해제되지 않았을 때 서버가 취할 액션). Action can be:
	 * <ul>
	 * <li>No Action: doesn't take any action</li>
	 * <li>Warning: gives a message on stdout(console)</li>
	 * <li>Auto Close: closes resources (ex).</li>
	 * </ul>
	 * 
	 * @param message
	 *            about ActionOnResourceLeak
	 */
	@Description("컴포넌트(주로 Stateless 컴포넌트 - Servlet/JSP, Stateless 세션빈, MDB)가 사용한 커넥션 등의 리소스가 해제되지 않았을 때 서버가 취할 액션")
	void setActionOnResourceLeak(
			@Description("서버가 취할 액션 종류") String message);

	/**
	 * Returns JEUS server state.
	 * 
	 * @return state of JEUS server
	 */
	@Description("Server의 현재 상태")
	JeusServerState getCurrentStatus();

	/**
	 * Returns the time when this server is started.
	 * 
	 * @return time String when this server is started
	 */
	String getStartedTime();

	/**
	 * Returns the name of cluster that this server belongs to.
	 * 
	 * @return name of cluster
	 */
	@Description("이 서버가 속한 클러스터 이름")
	String getClusterName();

	/**
	 * Returns the PID of this server process.
	 * 
	 * @return PID of this server process
	 */
	@Description("Server 프로세스의 PID")
	int getPID();

	/**
	 * compiles a deploy file on running node.
	 * 
	 * @param options
	 *            appcompiler options
	 * @return execution result
	 */
	@Description("실행중인 노드에서 어플리케이션을 컴파일한다.")
	String ejbCompiler(
			@Description("appcompiler 옵션") String[] options)
			throws JeusServerException;

	/**
	 * Returns the name list of servers in the cluster.
	 * 
	 * @param clusterName
	 *            cluster name
	 * @return name List
	 */
	@Description("클러스터에 속한 서버 이름 리스트.")
	List<String> getServerNameListFromClusterName(
			@Description("클러스터 이름") String clusterName);

	/**
	 * Returns the name list of servers which are in cluster and successfully
	 * running.
	 * 
	 * @return alive server names list
	 */
	@Description("이 매니저가 속한 클러스터에서 현재 정상적으로 실행중인 서버 이름")
	List<String> getAliveServerNames();

	/**
	 * Returns TCP UnifiedTransportServerInfo corresponding to the socket id.
	 * 
	 * @param socketId
	 *            socket id
	 * @return the UnifiedTransportServerInfo corresponding to the socket id
	 *         (null if not found)
	 */
	UnifiedTransportServerInfo getNetworkListenerInfo(SocketID socketId);

	/**
	 * Returns TCP UnifiedTransportServerInfo corresponding to
	 * InetSocketAddress.
	 * 
	 * @param address
	 *            address
	 * @return the UnifiedTransportServerInfo corresponding to InetSocketAddress
	 */
	UnifiedTransportServerInfo getNetworkListenerInfo(InetSocketAddress address);

	/**
	 * Returns TCP UnifiedTransportServerInfo corresponding to listener names.
	 * 
	 * @param name
	 *            listener name
	 * @return the UnifiedTransportServerInfo corresponding to listener names
	 *         (null if not found)
	 */
	UnifiedTransportServerInfo getNetworkListenerInfo(String name);

	/**
	 * Returns TCP UnifiedTransportServerInfo
	 * 
	 * @return the UnifiedTransportServerInfo
	 */
	Collection<UnifiedTransportServerInfo> getAllNetworkListenerInfo();
}
