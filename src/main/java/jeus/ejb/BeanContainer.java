/*
 * Declares what a single bean's container offers: its identity, metadata, security settings,
 * views, timers and management beans. EJB3Module drives it through the module life cycle. It calls
 * start when the module is distributed and postStart after every container has started. It calls
 * suspend and resume when the module is stopped and restarted, and stop, destroy and
 * waitUntilEjbRequestDone with time taken from one module-wide LeftTime. It calls passivate with a
 * timestamp. SingletonInitializer calls stop and then destroy on each singleton it created.
 */
package jeus.ejb;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.application.RequestCountInfo;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBLocalObjectBase;
import jeus.ejb.baseimpl.EJBObjectBase;
import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.container.ContainerException;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.timer.TimerImpl;
import jeus.ejb.timer.TimerInformation;
import jeus.ejb.timer.persistent.TimerHandleImpl;
import jeus.management.j2ee.EJB;
import jeus.management.j2ee.EJBDelegate;
import jeus.security.base.Subject;

/**
 * The container of one bean of a module: its identity and metadata, its life cycle (start,
 * suspend, resume, stop, destroy), its calls, timers and statistics.
 */
public interface BeanContainer {
	String getModuleId();

	String getBeanName();

	String getEJBId();

	BeanInfo getBeanInfo();

	EJBModuleDeployer getModuleDeployer();

	String getSecurityDomain();

	String getSecurityPolicyID();

	Subject getRunAsSubject();

	boolean isWebserviceConsumer();

	boolean isBeanManagedTx();

	boolean isClustered();

	EJBStatus getStatus();

	boolean isRunning();

	/**
	 * EJB3Module turns a ContainerException from here into an EJBDeploymentException, and the
	 * first failure leaves the later containers unstarted.
	 */
	void start() throws ContainerException;

	void postStart() throws ContainerException;

	void suspend();

	void resume();

	/**
	 * EJB3Module makes one LeftTime from the module's budget and calls leftTime() on it for each
	 * container, instead of giving each container the full gracefulTimeMillis.
	 */
	void stop(long gracefulTimeMillis);

	void destroy(long gracePeriodInMillis);

	void waitUntilEjbRequestDone(long remainedTimeout);

	void checkRequestCount(long gracefulTimeMillis);

	int getRequestCount();

	void setRequestCountInfo(RequestCountInfo requestCountInfo);

	/**
	 * EJB3Module logs a ContainerException from here as a warning and goes on to the next
	 * container, so one failure does not block passivation of the rest.
	 */
	void passivate(long timeStamp) throws ContainerException;

	float getActiveThreadRatio();

	Object invoke(InvocationRequest request) throws Exception;

	EJBHome getEJBHome();

	EJBLocalHome getEJBLocalHome();

	EJBObjectBase getEJBObject(Object key);

	EJBLocalObjectBase getEJBLocalObject(Object key);

	BusinessObjectHandler getBusinessObjectHandler(Object key);

	EJBObjectHandler getEJBObjectHandler(Object key);

	boolean isTimedObject();

	boolean hasScheduledMethods();

	Method getTimeoutMethod();

	void addTimerInstance(TimerImpl timerImpl);

	void removeTimerInstance(TimerImpl timerImpl);

	Collection<TimerImpl> getAllPersistentTimers();

	Collection<TimerImpl> getAllNonpersistentTimers();

	TimerInformation getTimerInformationFrom(TimerHandleImpl timerHandle);

	void invokeTimeoutCallbackMethod(TimerImpl timerImpl);

	EJB createMBean(ObjectName parent, String appTimeStamp) throws InstanceAlreadyExistsException;

	EJB getRealMBean();

	EJBDelegate getRepresentativeMBean();

	void setRepresentativeMBean(EJBDelegate representativeMBean);
}
