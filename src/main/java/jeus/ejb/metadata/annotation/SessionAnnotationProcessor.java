/*
 * Reads the session bean annotations on a bean class and its methods and records the results in
 * the SessionBeanInfo. processClass takes the mapped name, home and component interfaces,
 * local-bean, startup, dependency and stateful-timeout settings, and checks that a session type is
 * set. It then resolves business interfaces, class-level interceptors, transaction management and
 * concurrency management. processMethod adds per-method settings keyed by method name and
 * parameter types: access timeouts, init, remove and synchronization callbacks for stateful beans,
 * locks for singletons, asynchronous mode for any kind, and interceptor bindings for non-public
 * timeout or scheduled methods. Access timeout and lock settings on a method win over those on its
 * declaring class, while asynchronous mode comes from either.
 */
package jeus.ejb.metadata.annotation;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.ejb.AccessTimeout;
import javax.ejb.AfterBegin;
import javax.ejb.AfterCompletion;
import javax.ejb.Asynchronous;
import javax.ejb.BeforeCompletion;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Init;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.LocalHome;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Remove;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;
import javax.ejb.Stateless;

import jeus.deploy.InvalidAnnotationException;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.ValidationException;
import jeus.ejb.metadata.AccessTimeoutHolder;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.BusinessInterface;
import jeus.ejb.metadata.InterceptorBindingInfo;
import jeus.ejb.metadata.LockAttr;
import jeus.ejb.metadata.ModuleInfo;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB5;

public class SessionAnnotationProcessor extends EJBAnnotationProcessor {
    public SessionAnnotationProcessor (ModuleInfo moduleInfo, BeanInfo beanInfo) {
	super(moduleInfo, beanInfo);
    }

    public void processClass(Class cls) throws ValidationException {
		assert beanInfo != null;
	
		String mappedName = null;
	
		SessionBeanInfo sessionBeanInfo = (SessionBeanInfo) beanInfo;
	
		Annotation annotation;
		// The component annotations are tried in the order Stateless, Stateful, Singleton, so only
		// the first one present supplies the mapped name.
		if((annotation =  cls.getAnnotation(Stateless.class)) != null) {
		    Stateless ann = (Stateless) annotation;
		    mappedName = ann.mappedName();	
		}
		else if((annotation =  cls.getAnnotation(Stateful.class)) != null) {
		    Stateful ann = (Stateful) annotation;
		    mappedName = ann.mappedName();		    
		}
		else if((annotation =  cls.getAnnotation(Singleton.class)) != null) {
		    Singleton ann = (Singleton) annotation;
		    mappedName = ann.mappedName();
		}
		else {
		    // This Session Bean Class is for API only.
		    if(!beanInfo.getBeanClassFullName().equals(cls.getName())) {
				// A class without these annotations continues only when it is the bean class named
				// in the bean info; any other class in the hierarchy is skipped here.
				return;
		    }
		}
	
		// Blank names are ignored, and a given name is stored trimmed.
		if(!StringUtil.isNullOrEmpty(mappedName))
		    beanInfo.setMappedJndiName(mappedName.trim());
	
		if(cls.isAnnotationPresent(RemoteHome.class)) {
		    Class remoteHome = ((RemoteHome)cls.getAnnotation(RemoteHome.class)).value();
		    beanInfo.setEJBHomeClassName(remoteHome.getName());
		    
		    // The component interface is taken from the home's create method; when none is found,
		    // the component class name is left unset.
		    Class compInterface = findComponentInterface(remoteHome);
		    if(compInterface != null)
			beanInfo.setEJBObjectClassName(compInterface.getName());
		}
	
		if(cls.isAnnotationPresent(LocalHome.class)) {
		    Class localHome = ((LocalHome)cls.getAnnotation(LocalHome.class)).value();
		    beanInfo.setEJBLocalHomeClassName(localHome.getName());
		    
		    Class compInterface = findComponentInterface(localHome);
		    if(compInterface != null)
			beanInfo.setEJBLocalObjectClassName(compInterface.getName());
		}
	
		if(cls.isAnnotationPresent(LocalBean.class)) {
		    sessionBeanInfo.setLocalBean(true);
		}

		if(cls.isAnnotationPresent(Startup.class)) {
		    sessionBeanInfo.setStartup();
		}
	
		if(cls.isAnnotationPresent(DependsOn.class)) {
		    DependsOn dep = (DependsOn) cls.getAnnotation(DependsOn.class);
		    sessionBeanInfo.setDependsOn(dep.value());
		}

		if(cls.isAnnotationPresent(StatefulTimeout.class)) {
		    StatefulTimeout statefulTO = (StatefulTimeout) cls.getAnnotation(StatefulTimeout.class);
	
		    long time = statefulTO.value();
		    TimeUnit timeunit = statefulTO.unit();
	    
		    // Values below -1 are rejected; 0 and -1 are stored unchanged, while a positive value
		    // is converted to milliseconds, e.g. value 5 with unit MINUTES is stored as 300000.
		    if (time < -1)
			throw new InvalidAnnotationException(JeusMessageBundles.getMessage(JeusMessage_EJB5._3501, beanInfo.getModuleId(), beanInfo.getBeanName()));
		    assert timeunit != null;

		    if(time > 0)
			time = timeunit.toMillis(time);

		    sessionBeanInfo.setStatefulTO(time);
		} else {
		    // Without the annotation, the timeout comes from getDeprecatedStatefulTimeout.
		    sessionBeanInfo.setStatefulTO(getDeprecatedStatefulTimeout(beanInfo));
		}

		// This method never sets the session type itself, so it must already be in the bean info,
		// or processing stops here.
		if (sessionBeanInfo.getSessionType() == null) {
		    throw new InvalidAnnotationException("No session type is defined in the descriptor or annotation.");
		}
		
		processBusinessInterfaces(cls, sessionBeanInfo);
		processClassLevelInterceptors(cls, sessionBeanInfo);
		processTransactionManagement(cls, sessionBeanInfo);
		processConcurrencyManagement(cls, sessionBeanInfo);
    }
    
    public void processMethod(Method m) throws ValidationException {
		super.processMethod(m);
	
		Class declClass = m.getDeclaringClass();
	
		SessionBeanInfo sessionBeanInfo = (SessionBeanInfo) beanInfo;
	
		// -1 with a null unit means no access timeout was found; any other combination is recorded
		// below.
		long accessTO = -1;
		TimeUnit timeunit = null;
	
		// A method-level @AccessTimeout takes precedence over the declaring class, and a value
		// below -1 on it is rejected.
		if (m.isAnnotationPresent(AccessTimeout.class)) {
		    accessTO = m.getAnnotation(AccessTimeout.class).value();
		    if(accessTO < -1) {
			throw new InvalidDescriptorException(" AccessTimeout values less than -1 are not valid. ",
							     beanInfo.getModuleId(), beanInfo.getBeanName());
		    }
	
		    timeunit = m.getAnnotation(AccessTimeout.class).unit();
		}
		else if (declClass != null) {
		    if (declClass.isAnnotationPresent(AccessTimeout.class)) {
			accessTO = ((AccessTimeout) declClass.getAnnotation(AccessTimeout.class)).value();
	
			timeunit = ((AccessTimeout) declClass.getAnnotation(AccessTimeout.class)).unit();
		    }
	
		}
	
		if (isStatefulSessionBean()) {
		    if (accessTO != -1 || timeunit != null) {
			AccessTimeoutHolder attr = new AccessTimeoutHolder(accessTO, timeunit);
			// Entries are keyed by method name and parameter types, so overloads get separate
			// settings.
			sessionBeanInfo.getAccesTimeoutTable().set(m.getName(), m.getParameterTypes(), null, attr);
		    }
		    
		    if(m.isAnnotationPresent(Init.class)) {
				// An empty value is stored as null; any other value must start with "create", e.g.
				// "createAccount" passes and "openAccount" is rejected.
				String createMethodName = m.getAnnotation(Init.class).value().trim();
				if(createMethodName.equals("")) {
				    createMethodName = null;
				}
				else if(!createMethodName.startsWith("create")) {
				    throw new InvalidAnnotationException(m + ": @Init.value must start with 'create'");
				}
		
				sessionBeanInfo.addInitMethod(createMethodName, m);
		    }
	
		    if(m.isAnnotationPresent(Remove.class)) {
				boolean retainIfException = m.getAnnotation(Remove.class).retainIfException();
	
				sessionBeanInfo.addRemoveMethod(m, retainIfException);
		    }
	
		    if(m.isAnnotationPresent(AfterBegin.class)) {
			sessionBeanInfo.setAfterBegin(m);
		    }
	
		    if(m.isAnnotationPresent(BeforeCompletion.class)) {
			sessionBeanInfo.setBeforeCompletion(m);
		    }	
		    
		    if(m.isAnnotationPresent(AfterCompletion.class)) {
			sessionBeanInfo.setAfterCompletion(m);
		    }
		}
		else if (sessionBeanInfo.isSingleton()) {
		    // Like the access timeout, the lock type comes from the method first and falls back to
		    // the declaring class.
		    LockType lockType = null;
		    
		    if (m.isAnnotationPresent(Lock.class)) {
			lockType = m.getAnnotation(Lock.class).value();
		    }
		    else if (declClass != null && declClass.isAnnotationPresent(Lock.class)) {
			lockType = ((Lock) declClass.getAnnotation(Lock.class)).value();
		    }

		    // A LockAttr is stored if any of its three parts was found, with the missing ones left
		    // null or -1.
		    if (lockType != null || accessTO != -1 || timeunit != null) {
			LockAttr attr = new LockAttr(lockType, accessTO, timeunit);
			sessionBeanInfo.getLockTable().set(m.getName(), m.getParameterTypes(), null, attr);
		    }	
		}
	
		// Asynchronous mode applies when either the method or its declaring class carries
		// @Asynchronous.
		if(m.isAnnotationPresent(Asynchronous.class) ||
		   (declClass != null && declClass.isAnnotationPresent(Asynchronous.class)) ) {
		    sessionBeanInfo.getAsyncModeTable().set(m.getName(), m.getParameterTypes(), null, null, true);
		}
	
		// Non-public methods get an interceptor binding here only when they are the bean's timeout
		// method or one of its scheduled methods, and only when composeInterceptorBindingInfo
		// returns one.
		if(!Modifier.isPublic(m.getModifiers())) {
		    if(m.equals(sessionBeanInfo.getTimeoutMethod())) {
			InterceptorBindingInfo bindingInfo = 
			    composeInterceptorBindingInfo(m, beanInfo);
        
			if(bindingInfo != null)
			    beanInfo.setMethodInterceptorBinding(m, bindingInfo);
		    } 
		    else if(sessionBeanInfo.getAllScheduledMethods().contains(m)) {
			InterceptorBindingInfo bindingInfo = 
			    composeInterceptorBindingInfo(m, beanInfo);
        
			if(bindingInfo != null)
			    beanInfo.setMethodInterceptorBinding(m, bindingInfo);
		    } 
		}
    }
    
    /**
     * Nothing remains to do once all classes and methods have been processed.
     */
    public void processFinished() throws ValidationException {
    }
    
    /**
     * Returns the return type of the first method whose name starts with "create". getMethods
     * gives no fixed order, so with several create methods of different return types the pick is
     * not determined; null comes back when there is none.
     */
    private Class findComponentInterface(Class homeInterface) {
	Method[] methods = homeInterface.getMethods();
	
	for (Method method : methods) {
	    if (method.getName().startsWith("create"))
		return method.getReturnType();
	}

	return null;
    }
    
    private void processBusinessInterfaces(Class cls, SessionBeanInfo beanInfo) 
	throws InvalidDescriptorException {
	
	Remote remote = (Remote) cls.getAnnotation(Remote.class);
	Local local = (Local) cls.getAnnotation(Local.class);

	boolean emptyRemote = false;
	boolean emptyLocal = false;
	
	if (remote != null) {
	    Class[] remotes = remote.value();
	    
	    for (Class remoteIntf : remotes) {
		if (!beanInfo.containsLocalBusinessInterface(remoteIntf))
		    beanInfo.addRemoteBusinessInterface(remoteIntf);
	    }
	    
	    // An empty @Remote or @Local decides further down how an unannotated single interface is
	    // exposed.
	    if (remotes.length < 1)
		emptyRemote = true;
	}

	if (local != null) {
	    Class[] locals = local.value();
	    
	    for (Class localIntf : locals) {
		if (!beanInfo.containsRemoteBusinessInterface(localIntf))
		    beanInfo.addLocalBusinessInterface(localIntf);
	    }
	    
	    if (locals.length < 1)
		emptyLocal = true;

	}

	// When both are empty together there is no way to decide, so the bean is rejected.
	if (emptyRemote && emptyLocal)
	    throw new InvalidDescriptorException("Bean classes and business interfaces must not have an empty @Remote and an empty @Local together.",
						 beanInfo.getModuleId(), beanInfo.getBeanName());


	// Only directly implemented interfaces count, minus Serializable, Externalizable and javax.ejb
	// types; a class implementing Serializable and Cart has just Cart left.
	Type[] interfaces = cls.getGenericInterfaces();
	
	ArrayList<Type> list = new ArrayList<Type>();
	
	for(Type interfaceType : interfaces) {
	    
	    Class interfaze = BusinessInterface.resolveInterfaceClass(interfaceType);
	    
		if(interfaze == Serializable.class || interfaze == Externalizable.class || 
					interfaze.getName().startsWith("javax.ejb.")) continue;
	    
		list.add(interfaceType);
	}
	    
	// With exactly one candidate interface, its own @Remote or @Local decides. Otherwise an empty
	// @Remote on the class makes it remote and an empty @Local makes it local; with neither, it
	// becomes a local view only when the bean has no remote or local view yet.
	if(list.size() == 1) {
	    BusinessInterface businessInterface = new BusinessInterface(list.get(0));

	    if(beanInfo.containsRemoteBusinessInterface(businessInterface) ||
	       beanInfo.containsLocalBusinessInterface(businessInterface)) return;
	    
	    if (businessInterface.isAnnotationPresent(Remote.class)) {
			beanInfo.addRemoteBusinessInterface(businessInterface);
	    }
	    else if (businessInterface.isAnnotationPresent(Local.class)) {
			beanInfo.addLocalBusinessInterface(businessInterface);
	    }
	    else {
			if (emptyRemote) {
			    beanInfo.addRemoteBusinessInterface(businessInterface);
			}
			else if (emptyLocal) {
			    beanInfo.addLocalBusinessInterface(businessInterface);
			}
			else if (!beanInfo.hasRemoteView() && !beanInfo.hasLocalView()) {
				beanInfo.addLocalBusinessInterface(businessInterface);
			}
	    }
	}
	else {
	    // With zero or several candidates, only interfaces annotated @Remote or @Local are added,
	    // and one already in the other view is skipped; unannotated ones add no view.
	    for(Type interfaceType : list) {
		BusinessInterface businessInterface = new BusinessInterface(interfaceType);
		if (businessInterface.isAnnotationPresent(Remote.class) && 
		    !beanInfo.containsLocalBusinessInterface(businessInterface)) {
		    beanInfo.addRemoteBusinessInterface(businessInterface);
		}
		else if(businessInterface.isAnnotationPresent(Local.class) && 
			!beanInfo.containsRemoteBusinessInterface(businessInterface)) {
		    beanInfo.addLocalBusinessInterface(businessInterface);
		}
	    }
	}
    }
    
    protected void processConcurrencyManagement(Class cls, SessionBeanInfo beanInfo) {
		
	if (cls.isAnnotationPresent(ConcurrencyManagement.class)) {
	    ConcurrencyManagement con = (ConcurrencyManagement) 
		cls.getAnnotation(ConcurrencyManagement.class);
	    
	    // Only BEAN sets the flag; CONTAINER or no annotation leaves the bean info unchanged.
	    if (con.value() == ConcurrencyManagementType.BEAN)
		beanInfo.setBeanManagedConcurency(true);
	}
    } 
}
