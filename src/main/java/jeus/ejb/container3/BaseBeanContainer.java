/*
 * Provides the shared base for EJB 3 bean containers: the constructor fills a per-container map of
 * naming and loader values, builds the bean environment, resolves the timeout method and creates
 * the user interceptor manager. That map is pushed onto ExecutionContext around start, undeploy
 * and bean creation, so work done inside sees this bean's application, module and component names.
 * The start call moves status from DEPLOYED to STARTING and postStart then sets RUNNING. Each
 * invoke call wraps the request in an Invocation kept on a per-thread stack and runs its
 * interceptor chain. Many hooks here do nothing or return null.
 */
package jeus.ejb.container3;

import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_EJB11.*;
import static jeus.util.message.JeusMessage_EJB3.*;
import static jeus.util.message.JeusMessage_EJB4.*;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TransactionAttributeType;
import javax.transaction.Transaction;

import jeus.application.CompareModuleNameHelper;
import jeus.container.namingenv.InjectionException;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.ejb.BeanState;
import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBStatus;
import jeus.ejb.baseimpl.BusinessObjectHandler;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.EJBLocalObjectBase;
import jeus.ejb.baseimpl.EJBObjectBase;
import jeus.ejb.baseimpl.EJBObjectHandler;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.container.ContainerException;
import jeus.ejb.ejbserver.containerinfo.ContainerInfo;
import jeus.ejb.interceptor.CallbackException;
import jeus.ejb.interceptor.CallbackType;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.ejb.interceptor.InvocationType;
import jeus.ejb.interceptor.UserInterceptorManager;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.ejb.timer.TimerImpl;
import jeus.management.j2ee.DeploymentContext;
import jeus.security.base.Subject;
import jeus.security.resource.PrincipalImpl;
import jeus.server.ResourceLeakManager;
import jeus.service.archive.ArchiveClassLoader;
import jeus.util.ExecutionContext;
import jeus.util.ReflectionUtils;

public abstract class BaseBeanContainer extends AbstractContainer {
	/**
	 * Per-thread stack of the invocations currently in progress.
	 */
	protected static ThreadLocal<Stack<Invocation>> invocationStack = new ThreadLocal<Stack<Invocation>>();
	
	/**
	 * Returns the innermost invocation on the calling thread, so a nested call made during another
	 * invocation sees its own request; null when nothing was ever pushed or all were popped.
	 */
	public static Invocation getCurrentInvocation() {
		Stack<Invocation> stack = invocationStack.get();
		if (stack == null || stack.empty())
			return null;
		return stack.peek();
	}
	
	/**
	 * The thread's stack is created lazily on the first push; each push must be matched by
	 * popInvocation, which invoke does in its finally block.
	 */
	protected static void pushInvocation(Invocation invocation) {
		Stack<Invocation> stack = invocationStack.get();
		if (stack == null) {
			stack = new Stack<Invocation>();
			invocationStack.set(stack);
		}
		stack.push(invocation);
	}
	
	/**
	 * An unmatched pop throws; an emptied stack stays bound to the thread for later pushes.
	 */
	protected static void popInvocation() {
		Stack<Invocation> stack = invocationStack.get();
		if (stack == null || stack.empty())
			throw new RuntimeException("There are no invocations to pop.");
		stack.pop();
	}

	/**
	 * Keyed by request type and read in invoke; a type with no entry gives a null array to
	 * initInterceptors.
	 */
	protected final Map<InvocationType, Interceptor[]> interceptorTable = new HashMap<InvocationType, Interceptor[]>();

	protected UserInterceptorManager userInterceptorManager;
	
    /**
     * Filled once in the constructor; getExecutionContext wraps it and pushExecutionContext pushes
     * it as is.
     */
    protected final Map executionContextMap = new HashMap();
    
    protected EJBEnvironment beanEnvironment;
    
    protected TransactionAttributeType ejbTimeoutTxType;
    
	protected BaseBeanContainer(BeanInfo beanInfo, ArchiveClassLoader loader, String securityDomain)
			throws EJBDeploymentException {
		super(beanInfo, loader, securityDomain);
		
    	// Embedded mode and its application name come from the current deployment context, if any;
    	// the flag is stored as a Boolean.
    	DeploymentContext context = DeploymentContext.currentContext();
    	boolean isEJBEmbedMode = false;
    	String appNameFromEJBEmbed = null;
    	
    	if (context != null){
    		Object data = context.getContextData("EmbeddableEJBContainerMode");
    		if(data != null){
    			isEJBEmbedMode = (Boolean) data;
    		}
    		
    		appNameFromEJBEmbed = (String) context.getContextData("javax.ejb.embeddable.appName");
    	}
    	
    	// root of the component context
    	String envRoot = "_" + moduleId + "/" + beanName;
    	
		if(isEJBEmbedMode){
			executionContextMap.put("EmbeddableEJBContainerMode", true);
		}
		
		// An application name given by the embeddable container overrides applicationName for the
		// JNDI application name.
		if(appNameFromEJBEmbed == null){
			executionContextMap.put("jeus.jndi.app.name", applicationName);
		}else{
			executionContextMap.put("jeus.jndi.app.name", appNameFromEJBEmbed);
		}
		
		executionContextMap.put("jeus.jndi.module.name", moduleName);
		executionContextMap.put("jeus.logger", logger);
		executionContextMap.put("jeus.jndi.component.name", beanName);
		executionContextMap.put("jeus.contextloader", loader);
        
        EJBModuleDeployer ejbModuleDeployer = beanInfo.getModuleInfo().getEjbModuleDeployer();

		if (ejbModuleDeployer.getApplicationIndex() != null) {
			executionContextMap.put("jeus.jndi.app.index", ejbModuleDeployer.getApplicationIndex());
		}
		
		executionContextMap.put("jeus.container.execution-module", ejbModuleDeployer);
		// The EAR flag is set either for a module inside an EAR or when an embeddable application
		// name was given.
		if (ejbModuleDeployer.isBelongToEAR() || appNameFromEJBEmbed != null) {
			executionContextMap.put("jeus.jndi.ear", true);
		}
		
		if(ejbModuleDeployer.getJ2EEDeployedObject().isEmbedded()) {
			executionContextMap.put("jeus.compnamespace.refer.modulenamespace", true);
		}
		
		// Built after the map is filled; its init is left to postConstruct and its entries are
		// registered in start.
		beanEnvironment = new EJBEnvironment(this, envRoot);
		
		isClustered = beanInfo.isClustered();
		beanClass = beanInfo.getBeanClass();
		// An EJBDeploymentException from the timer setup aborts construction of the container.
		initEJBTimerService();
		userInterceptorManager = new UserInterceptorManager(this);
	}
	
	@Override
	protected void postConstruct() throws EJBDeploymentException {
		beanEnvironment.init();
	}
	
	@Override
	public synchronized final void start() throws ContainerException {
		// The compare-and-set lets only one start leave DEPLOYED; a repeated call, or a call in
		// any other state, throws without changing status.
		if (!status.compareAndSet(EJBStatus.DEPLOYED, EJBStatus.STARTING))
			throw new ContainerException("The EJBContainer is not in the deployed state.");
		
		// Pushed so that security, environment registration and service startup run with this
		// bean's naming context; the finally block always pops it.
		ExecutionContext.push(executionContextMap);
		
		try {
			registerSecurities();
			
			beanEnvironment.registerEntries();
			preStartService();
			startService();
		} catch (Throwable ex) {
			status.set(EJBStatus.START_FAILED);

			logger.log(_8002_LEVEL, _8002, moduleId, beanName, ex);

			if (ex instanceof ContainerException) {
				throw (ContainerException) ex;
			}

			throw new ContainerException("Starting failed.", ex);
		} finally {
			ExecutionContext.pop();
		}
    }
	
	@Override
    public void postStart() throws ContainerException {
    	postStartService();
    	// RUNNING is set only after postStartService returns, so a failing hook leaves the status
    	// at STARTING.
    	status.set(EJBStatus.RUNNING);
    }
	
    protected void postStartService() throws ContainerException {
    }
    

	/**
	 * The metadata timeout method is replaced by ejbTimeout(Timer) when the bean class implements
	 * TimedObject, with a warning if the two differ. Under container-managed transactions the
	 * method's attribute must be one of five types; for example MANDATORY falls to the default
	 * branch and fails deployment.
	 */
	protected void initEJBTimerService() throws EJBDeploymentException {
		ejbTimeoutMethod = beanInfo.getTimeoutMethod();
		
        if (TimedObject.class.isAssignableFrom(beanClass)) {
        	Method method = null;
        	try {
	            method = beanClass.getMethod("ejbTimeout", Timer.class);
	            if (ejbTimeoutMethod != null
	                    && !method.equals(ejbTimeoutMethod)) {
    	            logger.log(_2862_LEVEL, _2862, moduleId, beanName);
                }
	            
	            ejbTimeoutMethod = method; 
	            beanInfo.setTimeoutMethod(ejbTimeoutMethod);
        	} catch (NoSuchMethodException e) {
	        	e.printStackTrace();
            }	
        }
        
        // Beans with no timeout method skip the accessibility and transaction checks.
        if (ejbTimeoutMethod == null) {
        	return;
        }
        
        if (!ejbTimeoutMethod.isAccessible()) {
        	ReflectionUtils.setAccessible(ejbTimeoutMethod, true);
        }
        
        if (beanInfo.isContainerManagedTx()) {
			ejbTimeoutTxType = beanInfo.getTxAttrTable().get(ejbTimeoutMethod, null);
			
			switch(ejbTimeoutTxType){
			case REQUIRES_NEW:
			case REQUIRED:
			case SUPPORTS:
			case NOT_SUPPORTED:
			case NEVER: break;
			default:
				if (logger.isLoggable(_2863_LEVEL)) {
					logger.log(_2863_LEVEL, _2863, moduleId, beanName, ejbTimeoutTxType);
				}

				throw new EJBDeploymentException(getMessage(_2863, moduleId, beanName, ejbTimeoutTxType));
			}
        }	        
	}

    public UserInterceptorManager getUserInterceptorManager() {
		return userInterceptorManager;
	}
    
    public EJBEnvironment getEJBEnvironment() {
    	return beanEnvironment;
    }
    
    private void registerSecurities() {
		// runAsSubject is set only when a run-as principal is configured, in the container's
		// security domain.
		String principal = beanInfo.getRunAsPrincipal();
		if (principal != null) {
			PrincipalImpl p = new PrincipalImpl(principal);
			runAsSubject = new Subject(securityDomainName, p);
		}
	}
    
    @Override
    public boolean isBeanManagedTx() {
    	return beanInfo.isBeanManagedTx();
    }
    
    /**
     * This base exposes no home interfaces; getEJBLocalHome below likewise returns null.
     */
    @Override
    public EJBHome getEJBHome() {
    	return null;
    }
    
    @Override
    public EJBLocalHome getEJBLocalHome() {
    	return null;
    }
    
	protected void getContainerInfo(ContainerInfo conInfo) {
		conInfo.setContainerName(ejbId);
		conInfo.setIsRunning(isRunning());
	}
	
	@Override
	protected void undeploy() {
		// Environment entries are unregistered under this bean's naming context before the
		// superclass undeploys.
		ExecutionContext.push(executionContextMap);
        try {
        	beanEnvironment.unregisterEntries();
        } finally {
			ExecutionContext.pop();
		}
        
        // A failure in super.undeploy is logged and swallowed, so the completion message still
        // follows.
        try {
        	super.undeploy();
        } catch (Throwable ex) {
        	logger.log(_3029_LEVEL, _3029, moduleId, beanName);
        }
        
        if (logger.isLoggable(_3027_LEVEL)) {
        	logger.log(_3027_LEVEL, _3027, moduleId, beanName);
        }
	}

    /**
     * Call back method of interface javax.ejb.SessionSynchronization.
     * Does nothing here.
     */
    public void afterBegin(EJBContextImpl ctx, Transaction tx) {
    }
    
    /**
     * Call back method of interface javax.ejb.SessionSynchronization.
     * Does nothing here.
     */
    public void beforeCompletion(EJBContextImpl ejbContext, Transaction tx, boolean throwException) {
    }

    /**
     * Call back method of interface javax.ejb.SessionSynchronization.
     * Does nothing here.
     */
    public void afterCompletion(EJBContextImpl ejbContext, Transaction tx, boolean committed) {
    }
    
    /**
     * Flushes the bean state for the given transaction.
     * Does nothing here.
     */
    public void flush(EJBContextImpl ejbContext, Transaction transaction) {

    }
    
    /**
     * This method is called when a timeout occurs for the transaction
     * that is associated with the bean.
     *
     */
    public void txTimeOut(EJBContextImpl context, Transaction tx, int status) {
    	// Only counts the timeout; the bean context, transaction and status are not used here.
    	timeoutRolledbackCount.increase();		
    }
    
    /**
     * Each call increments exactly one of the committed or rolled-back counters.
     */
    public void afterEJBTransaction(boolean isCommitted) {
    	if (isCommitted) {
    		committedCount.increase();    	
    	} else {
    		rolledbackCount.increase();
    	}
    }
    
    @Override
    public void invokeTimeoutCallbackMethod(TimerImpl timerImpl) {
    	Method method = timerImpl.getTimerInfo().getCallbackMethod();
    	
		// The timer is passed as the sole argument only when the callback declares parameters; a
		// no-argument callback gets null arguments.
		Class[] params = method.getParameterTypes();
		Object[] args = null;
		if (params != null && params.length != 0) {
			args = new Object[] { timerImpl };
		}
		
        InvocationRequest inv = InvocationRequest.create(InvocationType.TIMEOUT_METHOD, null, method, args);
        // The timer is also placed in the request context under the name "ejbTimerImpl".
        inv.setContext("ejbTimerImpl", timerImpl);
        
        // The exception is only logged, not rethrown to the caller.
        try {
        	// Failures from the timeout callback are logged through the timer logger, not
        	// rethrown.
        	invoke(inv);
        } catch (Exception ex) {
        	if (timerLogger.isLoggable(_3056_LEVEL)) {
        		timerLogger.log(_3056_LEVEL, _3056, timerImpl.getModuleId(), timerImpl.getBeanName(),
        				timerImpl.getFullMethodName(), ex);
        	}
        }
    }

	public void createMethodCalled() {
		createCount.increase();
	}
	
	public ExecutionContext getExecutionContext() {
		// Each call wraps the shared map in a new ExecutionContext.
		return new ExecutionContext(executionContextMap);
	}
	
	protected void invokeCallback(CallbackType type, EJBContextImpl context)
			throws CallbackException {
		userInterceptorManager.invokeCallback(type, context);
	}
	
	/**
	 * The by-key lookups in this base all return null.
	 */
	@Override
	public EJBObjectBase getEJBObject(Object key) {
		return null;
	}
	
	@Override
	public EJBLocalObjectBase getEJBLocalObject(Object key) {
		return null;
	}
	
	@Override
	public BusinessObjectHandler getBusinessObjectHandler(Object key) {
		return null;
	}
	
	@Override
	public EJBObjectHandler getEJBObjectHandler(Object key) {
		return null;
	}
	
	@Override
	public String toString() {
		// The application index is read from the module deployer on each call.
		return "EJBContainer:ejbId=" + ejbId + ",beanClass=" +
				beanClass.getName() + ",index=" + 
				getModuleDeployer().getApplicationIndex();
					
	}
	
	@Override
	public Object invoke(InvocationRequest request) throws Exception {
		// The caller's module name from CompareModuleNameHelper is recorded as the JNDI
		// application name in the request context.
		request.setContext("jeus.jndi.app.name", CompareModuleNameHelper.getModuleName());
		// startAccess is paired with endAccess in the outer finally, which also runs if building
		// the invocation fails.
		startAccess();
		Object result = null;
		try {
			requestCount.increase();

			Invocation invocation = new Invocation(request);
			// Interceptors are chosen by request type before the invocation is pushed, so
			// interceptors reading getCurrentInvocation see this request.
			Interceptor[] interceptors = interceptorTable.get(request.getType());
			invocation.initInterceptors(interceptors);
			pushInvocation(invocation);
			// A business method, through a business or a component interface, gets a frame of its
			// own for the resources it opens; what a stateless bean's method leaves open is a leak
			// when the frame is popped.
			boolean business = request.getType() == InvocationType.BUSINESS_METHOD
					|| request.getType() == InvocationType.EJBOBJECT_METHOD;
			if (business)
				ResourceLeakManager.preInvoke(beanInfo instanceof SessionBeanInfo && ((SessionBeanInfo) beanInfo).isStateless());
			
			try {
				result = invocation.invokeNext();
			} catch (Exception ex) {
				// Exceptions pass through unchanged; the catch exists only alongside the finally
				// cleanup.
				throw ex;
			} finally {
				// Teardown reverses setup: the leak frame is closed, then the invocation popped.
				if (business)
					ResourceLeakManager.postInvoke();
				popInvocation();
			}
		} finally {
			endAccess();
		}
		
		return result;
	}
	
	protected void pushExecutionContext(EJBContextImpl context) {
        // The naming context is pushed before the bean context, and popExecutionContext removes
        // them in reverse order.
        ExecutionContext.push(executionContextMap);
        pushEJBContext(context);
	}
	
	protected void popExecutionContext() {
		popEJBContext();
		ExecutionContext.pop();
	}
	
    protected void newBeanInstance(EJBContextImpl beanContext) 
        throws IllegalAccessException, InstantiationException, InjectionException
    {
    	// DEP_INJECTION marks the context while the bean is built and injected; the finally block
    	// resets it to NONE even on failure.
    	beanContext.setStatus(BeanState.DEP_INJECTION);
    	pushExecutionContext(beanContext);

        try {
        	Object bean = beanClass.newInstance();
        	if (logger.isLoggable(_8004_LEVEL)) {
        		logger.log(_8004_LEVEL, _8004, moduleId, beanName, bean);
        	}

        	// The bean and its interceptor instances are set on the context before
        	// resolveInjections, which receives that context.
        	beanContext.setBean(bean);
        	Object[] interceptors = userInterceptorManager.createInterceptorInstances();
        	beanContext.setInterceptorInstances(interceptors);
        	
        	if (logger.isLoggable(_8005_LEVEL)) {
        		logger.log(_8005_LEVEL, _8005, moduleId, beanName);
        	}
        	
        	beanEnvironment.resolveInjections(beanContext);   
        } finally {
            popExecutionContext();
            beanContext.setStatus(BeanState.NONE);
        }
    }

    
	public Hashtable<String, String> getLocalJndiContextEnvironment() {
		// A new table is built on each call with three JNDI binding flags as string values.
		Hashtable<String, String> localJndiContextEnv = new Hashtable<String, String>();
		localJndiContextEnv.put("jeus.jndi.jns.forcedbindings", "true");
		localJndiContextEnv.put("jeus.jndi.jns.localbindings", "true");
		localJndiContextEnv.put("jeus.jndi.jns.localcontextbindings", "false");  
		return localJndiContextEnv;
	}
}
