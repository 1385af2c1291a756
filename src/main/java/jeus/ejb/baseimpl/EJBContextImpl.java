/*
 * Implements the bean-facing EJB context: it holds one bean instance, its interceptor instances, a
 * lifecycle state and the owning container. Caller identity, role checks, rollback, user
 * transaction, timer service and JNDI lookup are delegated to the security, transaction, timer and
 * naming services. Most of these calls first pass an operation code to checkOperationsAllowed, so
 * whether they succeed depends on the current state. Serialization writes only ejbName plus
 * wrapped bean and interceptor objects; the container, user transaction, timer service and state
 * are transient and come back null after reading until set again.
 */
package jeus.ejb.baseimpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimerService;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.jacc.EJBRoleRefPermission;
import javax.transaction.UserTransaction;

import jeus.ejb.BeanContainer;
import jeus.ejb.BeanContext;
import jeus.ejb.BeanState;
import jeus.ejb.EJBLoggers;
import jeus.ejb.EJBServerUtils;
import jeus.ejb.interceptor.InvocationContextImpl;
import jeus.ejb.io.SerializableWrapper;
import jeus.ejb.timer.TimerServiceImpl;
import jeus.security.container.ejb.EJBSecurity;
import jeus.security.util.IdentityImpl;
import jeus.transaction.TxHelper;
import jeus.util.ExecutionContext;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB0;

public abstract class EJBContextImpl implements BeanContext, Serializable {
    private static final long serialVersionUID = -4191890554388819186L;

    protected String ejbName;

    protected transient BeanContainer container;
    
    protected transient UserTransaction usertx;
    
    /**
     * Because the class is Serializable, this initializer does not run on deserialization, so
     * state reads back as null rather than NOT_READY until setStatus or reset is called.
     */
    protected transient BeanState state = BeanState.NOT_READY;

    protected transient Object beanInstance;

    protected transient Object[] interceptorInstances;

    protected static final JeusLogger logger = EJBLoggers.logger;

    public EJBContextImpl() {
    }
    
    /**
     * ejbName is copied from the container here because ejbName is serialized while the container
     * reference is transient, so the name survives a write and read while the container does not.
     */
    protected EJBContextImpl(BeanContainer container) {
        this.container = container;
        this.ejbName = container.getBeanName();
    }

    @Override
    public BeanContainer getContainer() {
        return container;
    }

    public void setContainer(BeanContainer con) {
        container = con;
    }

    public Object getBean() {
        return beanInstance;
    }

    public void setBean(Object bean) {
        this.beanInstance = bean;
    }

    public Object[] getInterceptorInstances() {
        return interceptorInstances;
    }

    public void setInterceptorInstances(Object[] interceptorInstances) {
        this.interceptorInstances = interceptorInstances;
    }
    
    @Override
    public BeanState getStatus() {
        return state;
    }

    public void setStatus(BeanState status) {
        state = status;
    }

    /**
     * Only the state is reset; the bean, interceptor instances, cached user transaction and timer
     * service are kept.
     */
    public void reset() {
        state = BeanState.NOT_READY;
    }

    @Override
    public Identity getCallerIdentity() {
        // The exception thrown for a null principal is itself caught by the Throwable handler
        // below, so callers see it wrapped inside the second message with the first as its cause.
        try {
            Principal p = EJBSecurity.getEJBCallerPrincipal();
            if (p == null)
                throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1006));
            return new IdentityImpl(p.getName());
        } catch (Throwable ex) {
            throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1008) + ex, ex);
        }
    }

    /**
     * Returns the principal of the current caller.
     * @see javax.ejb.EJBContext
     */
    @Override
    public Principal getCallerPrincipal() {
        checkOperationsAllowed(1003);

        try {
            return EJBSecurity.getEJBCallerPrincipal();
        } catch (Exception ex) {
            logger.log(JeusMessage_EJB0._1011_LEVEL, JeusMessage_EJB0._1011, ex);
            throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1011), ex);
        }
    }

    @Override
    public EJBHome getEJBHome() {
        EJBHome home = container.getEJBHome();
        if (home == null) {
            logger.log(JeusMessage_EJB0._1013_LEVEL, JeusMessage_EJB0._1013);
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1013));
        }

        return home;
    }

    @Override
    public EJBLocalHome getEJBLocalHome() {
        EJBLocalHome localHome = container.getEJBLocalHome();
        if (localHome == null) {
            logger.log(JeusMessage_EJB0._1016_LEVEL, JeusMessage_EJB0._1016);
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1016));
        }

        return localHome;
    }

    /**
     * Not supported; always throws.
     */
    @Override
    public Properties getEnvironment() {
        throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1018));
    }

    /**
     * Checks operation code 1007 before it reads the rollback flag from the current transaction
     * manager.
     */
    @Override
    public final boolean getRollbackOnly() throws IllegalStateException {
        checkOperationsAllowed(1007);

        return TxHelper.getTransactionManager().getRollbackOnly();
    }

    /**
     * Marks the current transaction for rollback.
     */
    @Override
    public final void setRollbackOnly() throws IllegalStateException {
        checkOperationsAllowed(1006);

        // IllegalStateException from the transaction manager passes through unchanged to match
        // this method's declared contract, while any other failure is logged and wrapped in
        // EJBException.
        try {
            TxHelper.getTransactionManager().setRollbackOnly();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception ex) {
            logger.log(JeusMessage_EJB0._1031_LEVEL, JeusMessage_EJB0._1031, ex);
            throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1031), ex);
        }

        // Reached only when marking the transaction succeeded.
        logger.log(JeusMessage_EJB0._1032_LEVEL, JeusMessage_EJB0._1032);
    }

    /**
     * Returns the user transaction, obtaining it lazily.
     * @return EJBUserTransaction
     */
    @Override
    public UserTransaction getUserTransaction() throws IllegalStateException {
        checkOperationsAllowed(1005);

        // Fetched once and cached; since the field is transient, it is fetched again after
        // deserialization.
        if (usertx == null)
            usertx = EJBServerUtils.getEJBUserTransaction();

        return usertx;
    }

    /**
     * Compares by name only, so an Identity and a String role with the same name give the same
     * answer.
     */
    @Override
    public boolean isCallerInRole(Identity identity) {
        return isCallerInRole(identity.getName());
    }

    /**
     * Checks whether the caller (or the run-as subject) has the given role.
     * @return true if the caller is in the role, false otherwise
     */
    @Override
    public boolean isCallerInRole(String role) throws IllegalStateException {
        checkOperationsAllowed(1004);

        try {
            // The security context is set up for this bean with an empty argument array; if that
            // fails the method answers false without checking the role, and the finally below is
            // not reached.
            EJBSecurity.setEJBSecurityContext(container.getSecurityPolicyID(), beanInstance, null_objects, null);
        } catch (Exception ex) {
            if (this.logger.isLoggable(JeusMessage_EJB0._1033_LEVEL)) {
                logger.log(JeusMessage_EJB0._1033_LEVEL, JeusMessage_EJB0._1033);
            }

            return false;
        }

        try {
            // A container with a run-as subject checks the role against the run-as identity
            // instead of the actual caller.
            if (container.getRunAsSubject() == null) {
                EJBSecurity.checkEJBCallerInRole(new EJBRoleRefPermission(ejbName, role));
            } else {
                EJBSecurity.checkEJBRunasCallerInRole(new EJBRoleRefPermission(ejbName, role));
            }
            return true;
        } catch (jeus.security.base.SecurityException ex) {
            logger.log(JeusMessage_EJB0._1028_LEVEL, JeusMessage_EJB0._1028, role);

            return false;
        } catch (Exception ex) {
            throw new EJBException(JeusMessageBundles.getMessage(JeusMessage_EJB0._1029, role), ex);
        } finally {
            // Runs on true, false and exception alike, so no security context set up above stays
            // on the thread after the check.
            EJBSecurity.clearEJBSecurityContext();
        }
    }

    /**
     * Shared empty argument array for the security context, so no new array is built on each role
     * check.
     */
    static final Object[] null_objects = new Object[0];

    /**
     * @return TimerService
     */
    @Override
    public javax.ejb.TimerService getTimerService() throws IllegalStateException {
        checkOperationsAllowed(1008);

        return getTimerServiceImpl();
    }

    /**
     * Transient and created on first use by getTimerServiceImpl, so a deserialized context builds
     * a fresh TimerServiceImpl bound to itself.
     */
    private transient volatile TimerServiceImpl timerServiceImpl;

    /**
     * Unlike getTimerService, this skips the operation check.
     */
    public TimerService getTimerServiceImpl() {
        if(timerServiceImpl == null) {
            timerServiceImpl = new TimerServiceImpl(this);
        }
        return timerServiceImpl;
    }

    /**
     * Looks up a name; names not starting with "java:" are resolved under java:comp/env.
     * @param name lookup name
     * @return the bound object
     * @exception IllegalArgumentException if the name is null, empty or not found
     */
    @Override
    public Object lookup(String name) throws IllegalArgumentException {
        if(name == null)
            throw new IllegalArgumentException("The name is null.");
        if(name.equals(""))
            throw new IllegalArgumentException("The name is empty.");

        String jndiName;

        // A name such as "jdbc/ds" becomes "java:comp/env/jdbc/ds", while "java:global/x" is used
        // as given.
        if(name.startsWith("java:")) {
            jndiName = name;
        } else {
            jndiName = "java:comp/env/" + name;
        }

        try {
            InitialContext ctx = new InitialContext();
            try {
                return ctx.lookup(jndiName);
            } finally {
                // The context is closed whether the lookup returns or throws; a NamingException
                // from either is then turned into IllegalArgumentException keeping its message and
                // cause.
                ctx.close();
            }
        } catch(NamingException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    protected String getCheckOperationsAllowedErrorMessage() {
        // Includes the current state, for example "operation not allowed in EJB [NOT_READY]
        // state".
        return "operation not allowed in EJB [" + state + "] state";
    }
    
    private void writeObject(ObjectOutputStream stream) throws IOException {
		// Only ejbName is written by default, since every other instance field is transient or
		// static.
		stream.defaultWriteObject();

		// bean instance (always)
		SerializableWrapper beanWrapper = new SerializableWrapper(beanInstance);
		// Written even when the bean is null, so readObject can always read exactly one wrapper
		// here before the interceptor slot.
		stream.writeObject(beanWrapper);

		// interceptor instances
		if(interceptorInstances == null) {
			// A null marker keeps the stream layout fixed; readObject restores null rather than an
			// empty array.
			stream.writeObject(null);
		} else {
			// One wrapper per interceptor, in the same order, so indices line up after reading.
			Object[] interceptorWrappers = new Object[interceptorInstances.length];
			for(int i = 0; i < interceptorWrappers.length; i++) {
				interceptorWrappers[i] = new SerializableWrapper(interceptorInstances[i]);
			}
			stream.writeObject(interceptorWrappers);
		}
    }
	
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Reads must follow writeObject's order exactly: default fields, then the bean wrapper,
		// then the interceptor array or null.
		stream.defaultReadObject();

		// bean instance (always)
		SerializableWrapper beanWrapper = (SerializableWrapper)stream.readObject();
		beanInstance = beanWrapper.getObject();

		// interceptor instances
		Object[] interceptorWrappers = (Object[])stream.readObject();
		if(interceptorWrappers == null) {
			interceptorInstances = null;
		} else {
			interceptorInstances = new Object[interceptorWrappers.length];
			for(int i = 0; i < interceptorWrappers.length; i++) {
				interceptorInstances[i] = ((SerializableWrapper)interceptorWrappers[i]).getObject();
			}
		}
	}
	
    @Override
    public String toString() {
        return "EJBContextImpl:ejbName=" + ejbName + ",state=" + state;
    }

	/**
	* Returns the context data of the current invocation, or an empty map if there is none.
	* 
	* @see javax.interceptor.InvocationContext#getContextData()
	*/
    @Override
    public Map<String, Object> getContextData() {
        ExecutionContext context = ExecutionContext.getExecutionContext();
        assert context != null;
        // The current invocation is found through the thread's execution context under this key,
        // so calls outside an intercepted invocation fall through to the empty map.
        InvocationContextImpl invContext = (InvocationContextImpl) context.get("ejbInvocationContextImpl");
        
        if (invContext != null) {
        	return invContext.getContextData();
        } 
        
        // An empty immutable map is returned rather than null, so callers can read it without a
        // null check.
        return Collections.emptyMap();
	}
    
}
