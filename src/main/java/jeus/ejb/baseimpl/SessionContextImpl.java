/*
 * Holds the per-instance context of a session bean: its session ID, current transaction, removal
 * flag, cached client views and any extended persistence contexts with their reference counts.
 * Most SessionContext methods here first call checkOperationsAllowed, which rejects an operation
 * code based on the container's transaction demarcation and then looks it up in a table keyed by
 * session type and the bean's current lifecycle state. Client views (EJBObject, local object,
 * proxy handlers) are resolved lazily from the container by session ID and cached in fields. reset
 * clears this per-instance state, so a pooled context can be reused for another session.
 */
package jeus.ejb.baseimpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.security.jacc.EJBRoleRefPermission;
import javax.transaction.Transaction;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

import jeus.ejb.BeanState;
import jeus.ejb.SessionType;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container3.BaseBeanContainer;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.metadata.SessionBeanInfo;
import jeus.persistence.container.PersistenceUnit;
import jeus.security.container.ejb.EJBSecurity;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_EJB0;
import jeus.webservices.spi.EWSProvider;

public class SessionContextImpl extends EJBContextImpl implements SessionContext {
    private static final long serialVersionUID = 6121817687089973807L;
    /**
     * Codes in the 2000 range name this class's own SessionContext operations and are matched in
     * checkOperationsAllowed together with the bare numeric codes passed elsewhere, so each
     * constant must not collide with any of those numbers.
     */
    protected static final int OP_getMessageContext = 2001;
    /**
     * Listed as allowed in every lifecycle state of each session type except DEP_INJECTION.
     */
    protected static final int OP_getBusinessObject = 2002;
    /**
     * Allowed only in the READY state of each session type.
     */
    protected static final int OP_getInvokedBusinessInterface = 2003;
    /**
     * Appears only in the READY lists of the three session types; wasCancelCalled itself inspects
     * the current invocation rather than passing this code to the check.
     */
    protected static final int OP_wasCancelCalled = 2004;
    // Session type (stateless, stateful or singleton) of the bean this context belongs to.
    private SessionType sessionType;
    /**
     * Key that the lazy getters hand to the container to find this session's client views; reset
     * sets it back to null.
     */
    private String sessionID;
    /**
     * Transient, so it is not kept across serialization; reset sets it back to false.
     */
    private transient boolean toBeRemoved;
    // EJBObject
    protected transient EJBObjectBase ejbObjectImpl;
    /**
     * At most one of these client-view fields is filled by setEJBSessionIfObject per call; the
     * getters below may fill the others later by container lookup.
     */
    protected transient EJBLocalObjectBase ejbLocalObject;
    /**
     * A non-null value marks a bean exposed through dynamic-proxy component views, which makes
     * getBusinessObject and getInvokedBusinessInterface throw.
     */
    protected transient EJBObjectHandler ejbObjectHandler;
    protected transient BusinessObjectHandler businessObjectHandler;
    /**
     * Created on first add; null and an empty map are both treated as having no extended
     * persistence context.
     */
    protected transient Map<PersistenceUnit, EntityManager> extendedPersistenceContextMap;
    // The ref count of the extended PCs associated with this context.
    // The ref count will be used to determine the end of the extended PC.
    // This should be IdentityHashMap.
    protected transient Map<EntityManager, AtomicInteger> extendedPersistenceContextRefCountMap;
    /**
     * Fixed by the constructor and only read afterwards.
     */
    private boolean isStatefulClustered = false;
    /**
     * A non-null transaction blocks passivation in canBePassivated; reset clears it.
     */
    protected transient Transaction tx;
    /**
     * Flag for whether SessionContextImpl is initialized or not
     */
    private boolean initailized = false;

    public SessionContextImpl(BaseBeanContainer container, SessionType sessionType, boolean isStatefulClustered) {
        super(container);
        this.sessionType = sessionType;
        this.isStatefulClustered = isStatefulClustered;
    }

    public boolean isStateful() {
        return sessionType == SessionType.STATEFUL;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public boolean isToBeRemoved() {
        return toBeRemoved;
    }

    public void setToBeRemoved(boolean b) {
        this.toBeRemoved = b;
    }

    public boolean canBePassivated() {
        // Passivation needs all three conditions: for example, a READY bean with no transaction
        // but one extended persistence context registered returns false.
        return (state == BeanState.READY && tx == null && !hasExtendedPC());
    }

    public void setEJBLocalObject(EJBLocalObjectBase ejbLocalObject) {
        this.ejbLocalObject = ejbLocalObject;
    }

    public void setBusinessObjectHandler(BusinessObjectHandler businessObjectHandler) {
        this.businessObjectHandler = businessObjectHandler;
    }

    public void setEJBObjectHandler(EJBObjectHandler ejbObjectHandler) {
        this.ejbObjectHandler = ejbObjectHandler;
    }

    /**
     * A null argument clears all four client-view fields at once; a non-null one sets only the
     * field matching its type and leaves the others unchanged, and both handler kinds share
     * ejbObjectHandler.
     */
    public void setEJBSessionIfObject(EJBSessionIfObject ifobject) {
        if (ifobject == null) {
            setEJBObject(null);
            setEJBLocalObject(null);
            setEJBObjectHandler(null);
            setBusinessObjectHandler(null);
        } else {
            switch (ifobject._getIfObjectType()) {
                case EJBOBJECT:
                    setEJBObject((EJBObjectBase) ifobject);
                    return;
                case EJBLOCALOBJECT:
                    setEJBLocalObject((EJBLocalObjectBase) ifobject);
                    return;
                case BUSINESSOBJECT:
                    setBusinessObjectHandler((BusinessObjectHandler) ifobject);
                    return;
                case EJBOBJECTHANDLER:
                case EJBLOCALOBJECTHANDLER:
                    setEJBObjectHandler((EJBObjectHandler) ifobject);
                    return;
            }
        }
    }

    public Transaction getTx() {
        return tx;
    }

    public void setTx(Transaction tx) {
        this.tx = tx;
    }

    /**
     * The base state is reset first, then the session-specific fields, so that nothing from the
     * previous session (transaction, views, persistence contexts) survives into the next use of
     * this context.
     */
    public void reset() {
        super.reset();
        tx = null;
        toBeRemoved = false;
        sessionID = null;
        setEJBSessionIfObject(null);
        // The persistence-context maps are dropped rather than cleared, so a later add creates
        // fresh maps.
        extendedPersistenceContextMap = null;
        extendedPersistenceContextRefCountMap = null;
    }

    public void setEJBObject(EJBObjectBase ejbobj) {
        this.ejbObjectImpl = ejbobj;
    }

    /**
     * Under IIOP the IIOP stub of the EJBObject is returned; if no EJBObject can be found there,
     * control falls through to the proxy or direct path below. With dynamic proxies the handler's
     * remote proxy is returned, otherwise the EJBObjectBase itself, and the IllegalStateException
     * at the end covers every case where nothing was found.
     */
    public EJBObject getEJBObject() throws IllegalStateException {
        // 1011 is the code for this operation; for example, a stateless bean still in
        // DEP_INJECTION is rejected here before any lookup happens.
        this.checkOperationsAllowed(1011);
        if (AbstractContainer.isIIOP()) {
            if (ejbObjectImpl == null) {
                ejbObjectImpl = this.container.getEJBObject(sessionID);
            }
            if (ejbObjectImpl != null) {
                try {
                    return ejbObjectImpl.getIIOPStub();
                } catch (ContainerException e) {
                    // A failure to create the stub surfaces as IllegalStateException and keeps the
                    // container exception as its cause.
                    throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_EJB0._1255, this), e);
                }
            }
        }
        if (this.container.getBeanInfo().useDynamicProxyForEJB2()) {
            if (ejbObjectHandler == null)
                ejbObjectHandler = this.container.getEJBObjectHandler(sessionID);
            if (ejbObjectHandler != null) {
                try {
                    // The true argument asks the handler for the remote proxy; getEJBLocalObject
                    // passes false for the local one.
                    return (EJBObject) ejbObjectHandler.getClientProxy(true);
                } catch (IllegalArgumentException ex) {
                    // An IllegalArgumentException from the handler becomes IllegalStateException,
                    // while any other failure is wrapped in EJBException.
                    throw new IllegalStateException(ex.getMessage());
                } catch (Exception ex) {
                    throw new EJBException("An internal error occurred.", ex);
                }
            }
        } else {
            if (ejbObjectImpl == null) {
                ejbObjectImpl = this.container.getEJBObject(sessionID);
            }
            if (ejbObjectImpl != null) {
                return ejbObjectImpl;
            }
        }
        throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_EJB0._1255, this));
    }

    /**
     * Returns the cached EJBObjectBase with no lookup and no operation check, so it stays null
     * until it is set or resolved by getEJBObject.
     */
    public EJBObjectBase getEJBObjectHandler() {
        return ejbObjectImpl;
    }

    public MessageContext getMessageContext() throws IllegalStateException {
        this.checkOperationsAllowed(OP_getMessageContext);
        EWSProvider provider = EWSProvider.getProvider();
        // Yields null when no web-services provider is available, instead of throwing.
        return provider != null ? provider.getMessageContext() : null;
    }

    /**
     * The checks run in order: operation allowed, non-null argument, no component-view handler,
     * then lazy lookup of the business-object handler by session ID. The proxy comes from the
     * handler, and when nothing can be found the method ends with IllegalStateException.
     */
    public <T> T getBusinessObject(Class<T> businessInterface) throws IllegalStateException {
        this.checkOperationsAllowed(OP_getBusinessObject);
        if (businessInterface == null) {
            throw new IllegalStateException("The argument is null.");
        }
        if (this.ejbObjectHandler != null) {
            throw new IllegalStateException("SessionContext#getBusinessObject is not allowed in EJBs " + "that do not have a business interface.");
        }
        if (businessObjectHandler == null) {
            businessObjectHandler = this.container.getBusinessObjectHandler(sessionID);
        }
        if (businessObjectHandler != null) {
            try {
                SessionBeanInfo beanInfo = (SessionBeanInfo) this.container.getBeanInfo();
                // When the caller asks for the bean class itself, the request is redirected to the
                // generated interface; for example, passing the bean class returns a proxy typed
                // by getGenInterface rather than failing.
                if (businessInterface.getName().equals(beanInfo.getBeanClassFullName())) {
                    businessInterface = (Class<T>) beanInfo.getGenInterface();
                }
                return (T) businessObjectHandler.getClientProxy(businessInterface);
            } catch (IllegalArgumentException ex) {
                throw new IllegalStateException(ex.getMessage());
            } catch (Exception ex) {
                throw new EJBException("An internal error occurred.", ex);
            }
        }
        throw new IllegalStateException("The session context is not associated with the business object.");
    }

    public BusinessObjectHandler getBusinessObjectHandler() {
        return this.businessObjectHandler;
    }

    public EJBObjectHandler getEJBSesionObjectHandler() {
        return this.ejbObjectHandler;
    }

    /**
     * Returns the business interface used by client to access this bean. This
     * method must be called only during a business method invoked via a business
     * interface from the EJB Client.
     */
    public Class getInvokedBusinessInterface() throws IllegalStateException {
        this.checkOperationsAllowed(OP_getInvokedBusinessInterface);
        // The handler is looked up only so that its presence can be tested; the interface actually
        // comes from the current invocation on this thread.
        if (this.ejbObjectHandler != null) {
            throw new IllegalStateException("SessionContext#getInvokedBusinessInterface is not allowed in EJBs " + "that do not have a business interface.");
        }
        if (this.businessObjectHandler == null) {
            this.businessObjectHandler = this.container.getBusinessObjectHandler(sessionID);
        }
        Class interfaze = null;
        if (businessObjectHandler != null) {
            Invocation invocation = BaseBeanContainer.getCurrentInvocation();
            if (invocation != null) {
                interfaze = invocation.getInvokedInterface();
            }
        }
        // Covers three cases: no business-object handler, no current invocation, or an invocation
        // that recorded no interface.
        if (interfaze == null) {
            throw new IllegalStateException("The bean has not been invoked through a business interface.");
        }
        // This reverses the mapping in getBusinessObject: a call that came through the generated
        // interface reports the bean class, so callers see the class they asked for.
        if (interfaze.getName().equals(((SessionBeanInfo) container.getBeanInfo()).getGenInterfaceName())) {
            return container.getBeanInfo().getBeanClass();
        } else {
            return interfaze;
        }
    }

    /**
     * Needs a current invocation that is asynchronous; either missing condition throws, and
     * otherwise the cancel flag recorded on that invocation is returned.
     */
    public boolean wasCancelCalled() throws IllegalStateException {
        Invocation invocation = BaseBeanContainer.getCurrentInvocation();
        if (invocation == null) {
            throw new IllegalStateException("It was not invoked during business method invocation.");
        }
        if (!invocation.isAsync()) {
            throw new IllegalStateException("It was not invoked during asynchronous business method invocation.");
        }
        return invocation.isAsyncCancelCalled();
    }

    /**
     * Follows the same pattern as getEJBObject without an IIOP branch: with dynamic proxies the
     * handler's local proxy is returned, otherwise the cached or looked-up EJBLocalObjectBase.
     */
    public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
        this.checkOperationsAllowed(1010);
        if (this.container.getBeanInfo().useDynamicProxyForEJB2()) {
            if (ejbObjectHandler == null)
                ejbObjectHandler = this.container.getEJBObjectHandler(sessionID);
            if (ejbObjectHandler != null) {
                try {
                    return (EJBLocalObject) ejbObjectHandler.getClientProxy(false);
                } catch (IllegalArgumentException ex) {
                    throw new IllegalStateException(ex.getMessage());
                } catch (Exception ex) {
                    throw new EJBException("An internal error occurred.", ex);
                }
            }
        } else {
            if (ejbLocalObject == null)
                ejbLocalObject = this.container.getEJBLocalObject(sessionID);
            if (ejbLocalObject != null) {
                return ejbLocalObject;
            }
        }
        throw new IllegalStateException("The session context is not associated with EJBLocalObject.");
    }

    /**
     * Returns the cached local object without any lookup or operation check.
     */
    public EJBLocalObjectBase getEJBLocalObjectHandler() {
        return ejbLocalObject;
    }

    /**
     * The security context is set first, from the current SOAP message when a web-services call
     * carries one and otherwise without it, and any failure there is rethrown as
     * JeusRuntimeException. The role is then checked against the run-as subject when the container
     * has one, or else against the caller.
     */
    public boolean isCallerInRole(String role) {
        this.checkOperationsAllowed(1004);
        try {
            EWSProvider provider = EWSProvider.getProvider();
            SOAPMessage soapMessage = provider != null ? provider.getSOAPMessage() : null;
            if (soapMessage == null) {
                if (logger.isLoggable(JeusMessage_EJB0._1271_LEVEL))
                    logger.logp(JeusMessage_EJB0._1271_LEVEL, "SessionContextImpl", "isCallerInRole", JeusMessage_EJB0._1271);
                EJBSecurity.setEJBSecurityContext(this.container.getSecurityPolicyID(), beanInstance, null_objects, null);
            } else {
                if (logger.isLoggable(JeusMessage_EJB0._1272_LEVEL))
                    logger.logp(JeusMessage_EJB0._1272_LEVEL, "SessionContextImpl", "isCallerInRole", JeusMessage_EJB0._1272);
                EJBSecurity.setEJBSecurityContext(this.container.getSecurityPolicyID(), beanInstance, null, soapMessage);
            }
        } catch (Throwable e) {
            if (logger.isLoggable(JeusMessage_EJB0._1273_LEVEL))
                logger.logp(JeusMessage_EJB0._1273_LEVEL, "SessionContextImpl", "isCallerInRole", JeusMessage_EJB0._1273, role, e);
            throw new JeusRuntimeException(JeusMessage_EJB0._1273, role, e);
        }
        try {
            // The branch depends on whether the container defines a run-as subject; both branches
            // build the same permission from ejbName and the role.
            if (this.container.getRunAsSubject() == null) {
                EJBSecurity.checkEJBCallerInRole(new EJBRoleRefPermission(ejbName, role));
            } else {
                EJBSecurity.checkEJBRunasCallerInRole(new EJBRoleRefPermission(ejbName, role));
            }
            return true;
        } catch (jeus.security.base.SecurityException ex) {
            return false;
        } catch (Throwable ex) {
            if (logger.isLoggable(JeusMessage_EJB0._1276_LEVEL))
                logger.logp(JeusMessage_EJB0._1276_LEVEL, "SessionContextImpl", "isCallerInRole", JeusMessage_EJB0._1276, role, ex);
            throw new JeusRuntimeException(ErrorMsgManager.getLocalizedString(JeusMessage_EJB0._1276, role) + ex, ex);
        } finally {
            // Runs after every outcome of the role check, so the context set above never outlives
            // this call.
            EJBSecurity.clearEJBSecurityContext();
        }
    }

    public String toString() {
        return "SessionContextImpl:[" + super.toString() + "],sessionID=" + sessionID;
    }

    /**
     * Two gates apply in order. First the demarcation rule: under bean-managed transactions codes
     * 1006 and 1007 always fail; under container-managed ones, codes 1100 and 1005 always fail,
     * and 1006 and 1007 fail when the current method's attribute is NOT_SUPPORTED, SUPPORTS or
     * NEVER. Then the code must appear in the list for the current session type and state. Any
     * combination not listed, including a state that has no case at all, reaches the throw at the
     * end.
     */
    public void checkOperationsAllowed(int opnum) throws IllegalStateException {
        boolean bmt = this.container.isBeanManagedTx();
        if (bmt) {
            if (opnum == 1007 || opnum == 1006) {
                throw new IllegalStateException("It is not allowed in bean-managed transaction EJBs.");
            }
        } else {
            if (opnum == 1100 || opnum == 1005) {
                throw new IllegalStateException("UserTransaction operations are not allowed in " + "container-managed transaction EJBs.");
            }
            if (opnum == 1007 || opnum == 1006) {
                BaseBeanContainer container = (BaseBeanContainer) this.container;
                Invocation currentInvocation = BaseBeanContainer.getCurrentInvocation();
                if (currentInvocation != null) {
                    // The attribute is looked up by method and interface type; with no current
                    // invocation or no table entry, the code passes this gate and only the state
                    // table decides.
                    TransactionAttributeType txAttr = this.container.getBeanInfo().getTxAttrTable().get(currentInvocation.getMethod(), currentInvocation.getMethodInterfaceType());
                    if (txAttr != null) {
                        switch (txAttr) {
                            case NOT_SUPPORTED:
                            case SUPPORTS:
                            case NEVER:
                                throw new IllegalStateException("Session beans for which the transaction attribute is"
                                        + " NOT_SUPPORTED, SUPPORTS or NEVER should not be called.");
                            default:
                                // Otherwise, pass through.
                        }
                    }
                }
            }
        }
        // In this and the following tables, the 1005 and 1100 entries can only be reached by
        // bean-managed beans, because container-managed ones were already rejected above.
        if (this.sessionType == SessionType.STATELESS) {
            switch (state) {
                case DEP_INJECTION:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1009:
                            return;
                    }
                    break;
                // For example, a stateless bean in POST_CONSTRUCT calling getEJBObject (1011)
                // returns here, while 1004, the code isCallerInRole passes, is not listed and
                // throws.
                case POST_CONSTRUCT:
                case PRE_DESTROY:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1008:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case OP_getBusinessObject:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                case READY:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                        case OP_getInvokedBusinessInterface:
                        case OP_wasCancelCalled:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                // Only the web-endpoint state lists OP_getMessageContext, so getMessageContext
                // fails in every other state.
                case WEBENDPOINT: {
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                        case OP_getMessageContext:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                }
                case TIMEOUT: {
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                }
            }
        } else if (this.sessionType == SessionType.STATEFUL) {
            switch (state) {
                case DEP_INJECTION:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1009:
                            return;
                    }
                    break;
                case POST_CONSTRUCT:
                case PRE_DESTROY:
                case POST_ACTIVATE:
                case PRE_PASSIVATE:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case OP_getBusinessObject:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                case READY:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                        case OP_getInvokedBusinessInterface:
                        case OP_wasCancelCalled:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                // These synchronization states omit 1005 and 1100, so those codes fail here even
                // for bean-managed beans.
                case AFTER_BEGIN:
                case BEFORE_COMPLETION:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                            return;
                    }
                    break;
                // After completion, 1006, 1007 and 1200 are no longer allowed, unlike before
                // completion.
                case AFTER_COMPLETION:
                    switch (opnum) {
                        case 1001:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1009:
                        case 1010:
                        case 1011:
                        case 1012:
                        case OP_getBusinessObject:
                            return;
                    }
                    break;
            }
        } else if (this.sessionType == SessionType.SINGLETON) {
            switch (state) {
                case DEP_INJECTION:
                    switch (opnum) {
                        case 1009:
                            return;
                    }
                    break;
                case POST_CONSTRUCT:
                case PRE_DESTROY:
                    switch (opnum) {
                        case 1005:
                        case 1100:
                            return;
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                            return;
                    }
                    break;
                case READY:
                    switch (opnum) {
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                        case OP_getInvokedBusinessInterface:
                        case OP_wasCancelCalled:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                case WEBENDPOINT: {
                    switch (opnum) {
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                        case OP_getMessageContext:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                }
                case TIMEOUT: {
                    switch (opnum) {
                        case 1003:
                        case 1004:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 1009:
                        case 1012:
                        case 1200:
                        case OP_getBusinessObject:
                            return;
                        case 1005:
                        case 1100:
                            return;
                    }
                    break;
                }
            }
        }
        // Reached whenever no list above returned, including session types and states that have no
        // case.
        throw new IllegalStateException(getCheckOperationsAllowedErrorMessage());
    }

    public boolean hasExtendedPC() {
        // Treats null and an empty map alike, so a map emptied by removals also counts as having
        // no extended context.
        return (extendedPersistenceContextMap != null && extendedPersistenceContextMap.size() != 0);
    }

    public Map<PersistenceUnit, EntityManager> getExtendedPersistenceContextMap() {
        return extendedPersistenceContextMap;
    }

    /**
     * Creates the map on first use; a second add for the same persistence unit replaces the
     * earlier entity manager.
     */
    public void addExtendedPersistenceContext(PersistenceUnit pu, EntityManager pc) {
        if (extendedPersistenceContextMap == null)
            extendedPersistenceContextMap = new HashMap<PersistenceUnit, EntityManager>();
        extendedPersistenceContextMap.put(pu, pc);
    }

    public EntityManager getExtendedPersistenceContext(PersistenceUnit pu) {
        if (extendedPersistenceContextMap == null)
            return null;
        return extendedPersistenceContextMap.get(pu);
    }

    /**
     * Returns null when nothing was ever added, otherwise the map's live values view, which
     * reflects later adds.
     */
    public Collection<EntityManager> getExtendedPersistenceContexts() {
        if (extendedPersistenceContextMap == null) {
            return null;
        }
        return extendedPersistenceContextMap.values();
    }

    /**
     * The map is created on first use as an IdentityHashMap, so entity managers are matched by
     * reference; putting the same manager again replaces its counter.
     */
    public void addExtendedPersistenceContextRefCount(EntityManager pc, AtomicInteger refCount) {
        if (extendedPersistenceContextRefCountMap == null)
            extendedPersistenceContextRefCountMap = new IdentityHashMap<EntityManager, AtomicInteger>();
        extendedPersistenceContextRefCountMap.put(pc, refCount);
    }

    public AtomicInteger getExtendedPersistenceContextRefCount(EntityManager pc) {
        // A null manager or an absent map both yield null, the same result as a manager with no
        // registered count.
        if (pc == null || extendedPersistenceContextRefCountMap == null)
            return null;
        return extendedPersistenceContextRefCountMap.get(pc);
    }

    public boolean isStatefulClustered() {
        return isStatefulClustered;
    }

    public boolean isInitailized() {
        return initailized;
    }

    public void setInitailized(boolean initailized) {
        this.initailized = initailized;
    }
}
