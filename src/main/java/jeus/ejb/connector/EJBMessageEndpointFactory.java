/*
 * Supplies a resource adapter with message endpoints for one message-driven bean. Each endpoint is
 * a dynamic proxy that implements MessageEndpoint and the bean's listener interface, and it is
 * wrapped around an EJBMessageEndpoint taken from an InstantRecycler pool. The pool calls back
 * into this class to create new elements and to suspend and resume the thread's transaction around
 * removals. Endpoints go back to the pool through release. A JNDI Reference carrying the module
 * id, the activation spec name and the serialized activation spec is built once and cached for XA
 * recovery.
 */
package jeus.ejb.connector;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

import jeus.connector.ConnectorFactory;
import jeus.ejb.container.ContainerException;
import jeus.ejb.container.InstantRecycler;
import jeus.ejb.container.InstantRecyclerControlable;
import jeus.ejb.container3.MessageDrivenContainer;
import jeus.ejb.metadata.MessageDrivenBeanInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.objectfactory.SerializableRefAddr;
import jeus.transaction.GTID;
import jeus.transaction.TMService;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB11;
import jeus.util.message.JeusMessage_EJB12;

public class EJBMessageEndpointFactory implements MessageEndpointFactory, InstantRecyclerControlable {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.ejb.connector");
    public static final String MESSAGE_ENDPOINT = MessageEndpoint.class.getName();
    public static final String JAVA_LANG_OBJECT = Object.class.getName();
    public static final String BEFORE_DELIVERY = "beforeDelivery";
    public static final String AFTER_DELIVERY = "afterDelivery";
    public static final String RELEASE = "release";
    public static final String HASHCODE = "hashCode";
    public static final String EQUALS = "equals";
    public static final String TO_STRING = "toString";

    /**
     * Interfaces every endpoint proxy implements, fixed at construction: MessageEndpoint first,
     * then the bean's listener interface. Both must be visible from the container's class loader,
     * because the proxy class is generated there.
     */
    private final Class[] interfaces;
    private final MessageDrivenContainer mdbContainer;
    private final MessageDrivenBeanInfo beanInfo;
    private final ActivationSpec activationSpec;
    /**
     * Pool of EJBMessageEndpoint objects. This factory is the pool's controller, so the pool
     * relies on createPoolElement and the shrink and remove hooks below.
     */
    private final InstantRecycler beanPool;
    private final String activationSpecClassName;
    /**
     * Volatile so that a Reference built by one thread is seen whole by others. If two threads
     * race, each builds its own Reference and the later write is kept.
     */
    private volatile Reference xaRecovertyRef;

    public EJBMessageEndpointFactory(MessageDrivenContainer mdbContainer, MessageDrivenBeanInfo beanInfo, ActivationSpec spec, String activationSpecClassName) throws ContainerException {
        this.mdbContainer = mdbContainer;
        this.beanInfo = beanInfo;
        this.activationSpec = spec;
        this.activationSpecClassName = activationSpecClassName;
        // The pool is sized from the bean's configured pool size, maximum and resizing period, and
        // this factory is passed in as its controller.
        beanPool = new InstantRecycler(beanInfo.getEJBBeanPoolSize(), beanInfo.getEJBBeanPoolMax(), beanInfo.getEJBBeanResizingPeriod(), this);
        try {
            // Any failure to load either interface is rethrown as ContainerException, so the
            // factory is never left with a partial interface array.
            interfaces = new Class[]{Class.forName(MESSAGE_ENDPOINT), beanInfo.getListenerInterface()};
        } catch (Exception e) {
            throw new ContainerException("failed to load " + MESSAGE_ENDPOINT, e);
        }
    }

    /**
     * Takes a pooled endpoint, attaches the inflow XAResource if one is given, and wraps the
     * endpoint in a MessageEndpointHandler behind a proxy. Any exception along the way, such as
     * the pool failing to supply an object, is logged and reported as UnavailableException.
     */
    public MessageEndpoint createEndpoint(XAResource xaresource) throws UnavailableException {
        try {
            EJBMessageEndpoint epj = (EJBMessageEndpoint) beanPool.getObject();
            // With a null XAResource the pooled endpoint gets no inflow resource attached.
            if (xaresource != null)
                epj.setInflowXAResource(xaresource, mdbContainer, beanInfo.getListenerInterface().getName());

            InvocationHandler handler = new MessageEndpointHandler(epj);
            MessageEndpoint ep = (MessageEndpoint) Proxy.newProxyInstance(mdbContainer.getClassLoader(), interfaces, handler);
            if (logger.isLoggable(JeusMessage_EJB12._9013_LEVEL)) {
                // The hashCode call goes through the proxy, so the handler decides the value that
                // is logged.
                logger.log(JeusMessage_EJB12._9013_LEVEL, JeusMessage_EJB12._9013, ep.hashCode(), Thread.currentThread());
            }
            return ep;
        } catch (Exception ex) {
            if (logger.isLoggable(JeusMessage_EJB11._7180_LEVEL)) {
                logger.log(JeusMessage_EJB11._7180_LEVEL, JeusMessage_EJB11._7180, ex);
            }
            throw new UnavailableException(ErrorMsgManager.getLocalizedString(JeusMessage_EJB11._7180));
        }
    }

    public MessageEndpoint createEndpoint(XAResource xaResource, long timeout) throws UnavailableException {
        return null;
    }

    /**
     * Returns an endpoint to the pool. Failures from the pool are logged and never thrown, so a
     * release call does not fail for its caller.
     */
    public void release(EJBMessageEndpoint endpoint) {
        try {
            beanPool.putObject(endpoint);
        } catch (Exception ex) {
            if (logger.isLoggable(JeusMessage_EJB11._7177_LEVEL)) {
                logger.log(JeusMessage_EJB11._7177_LEVEL, JeusMessage_EJB11._7177, ex);
            }
        }
    }

    /**
     * Example: bean "Mdb" in module "app#ejb" gives "app#ejb#Mdb", the same on every server.
     */
    public String getActivationName() {
        return beanInfo.getModuleInfo().getModuleId() + "#" + beanInfo.getBeanName();
    }

    /**
     * Reports the bean class, not the generated proxy class.
     */
    public Class<?> getEndpointClass() {
        return beanInfo.getBeanClass();
    }

    public boolean isDeliveryTransacted(Method method) {
        return mdbContainer.isTransactedMethod(method);
    }

    /**
     * Called by the pool when it needs a new element. It wraps a fresh bean instance from the
     * container together with this factory, so the endpoint can later be handed back through
     * release.
     */
    public Object createPoolElement() throws ContainerException {
        return new EJBMessageEndpoint(mdbContainer.createEJBBean(), mdbContainer, this);
    }

    /**
     * Suspends the thread's transaction before beforeRemove and resumes it in finally, so the
     * transaction is restored even if removal throws.
     */
    public void handleIncomingObjectAtCleared(Object obj) {
        Object gtid = beforeShrink();
        try {
            beforeRemove(obj);
        } finally {
            afterShrink(gtid);
        }
    }

    public Object beforeShrink() {
        // The suspended transaction's GTID is returned as opaque state. The pool hands it back to
        // afterShrink, which casts it to GTID.
        return TMService.suspendCurrentTransaction();
    }

    public void afterShrink(Object shrinkState) {
        TMService.resumeCurrentTransaction((GTID) shrinkState);
    }

    public void beforeRemove(Object obj) {
        // nothing to do
    }

    public Exception throwException(Throwable ex) {
        return null;
    }

    public int getInstanceSize() {
        return beanPool.size();
    }

    public int getAvailableInstanceSize() {
        return beanPool.available();
    }

    /**
     * Builds the recovery Reference on first use. The addresses sit at fixed positions 0 to 2. If
     * the activation spec is not Serializable, the cast throws ClassCastException and nothing is
     * cached.
     */
    public Reference getXARecoveryReference() {
        Reference ref = xaRecovertyRef;
        if (ref == null) {
            ref = new PropertyReference(ActivationSpec.class.getName(), ConnectorFactory.class.getName(), null);
            ref.add(0, new StringRefAddr("module-id", mdbContainer.getManagedRA().getModuleId()));
            ref.add(1, new StringRefAddr("activation-spec-name", getUniqueActivationSpecName()));
            ref.add(2, new SerializableRefAddr("activation-spec-instance", (Serializable) activationSpec));
            xaRecovertyRef = ref;
        }
        return ref;
    }

    /**
     * Example: spec class "pkg.MySpec" with listener "javax.jms.MessageListener" gives
     * "pkg.MySpec#javax.jms.MessageListener".
     */
    public String getUniqueActivationSpecName() {
        return activationSpecClassName + "#" + beanInfo.getListenerInterface().getName();
    }

    public boolean isLogXARecoveryInformation() {
        return beanInfo.isLogXARecoveryInformation();
    }
}
