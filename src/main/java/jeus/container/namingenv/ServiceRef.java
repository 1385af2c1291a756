/*
 * Turns a service-ref into a JNDI Reference whose string addresses (service-class, port-type,
 * wsdl, service-qname, handler) the nested Factory reads back when the name is looked up. If a
 * runtime mapping or a mapped name exists, the result is a LinkRef and none of those addresses are
 * built. processHandlerChains and the setters must run before getBindingObject, because the
 * Reference copies their values when it is built. At lookup, Factory loads the classes through the
 * caller's context class loader. It builds the Service, installs a handler resolver when handlers
 * were listed, and returns the service or the requested port.
 */
package jeus.container.namingenv;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import jeus.xml.binding.j2ee.HandlerChainType;
import jeus.xml.binding.j2ee.HandlerChainsType;
import jeus.xml.binding.j2ee.HandlerType;
import jeus.xml.binding.j2ee.ServiceRefType;

/**
 * A service-ref: bound as a reference that {@link Factory} turns into the JAX-WS service (the
 * generated Service subclass), or into its port when the reference type is the port
 * interface, with the declared handlers. A mapping or mapped name links to a bound service.
 */
public class ServiceRef extends EnvRef {
    private ServiceRefType serviceStdDd;
    private Class serviceClass;
    private String wsdlLocation;
    /**
     * processHandlerChains fills this list, which keeps declaration order and any duplicates.
     */
    private final List<String> handlerClassNames = new ArrayList<String>();

    public ServiceRef(String name) {
        super(name);
    }

    public void setServiceStdDd(ServiceRefType serviceStdDd) {
        this.serviceStdDd = serviceStdDd;
    }

    public Class getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    public Class getType() {
        return type;
    }

    public void setWsdlLocation(String wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Takes the handler classes of the chains, in order.
     */
    public void processHandlerChains(HandlerChainsType chains, NamingEnvironment env) {
        for (HandlerChainType chain : chains.getHandlerChain()) {
            for (HandlerType handler : chain.getHandler()) {
                // The chains are flattened into one list, and each class name is trimmed of
                // surrounding whitespace from the descriptor text.
                handlerClassNames.add(handler.getHandlerClass().getValue().trim());
            }
        }
    }

    public Object getBindingObject(EnvironmentContext context) throws EnvironmentException {
        // A runtime mapping comes before the mapped name, and either one returns a LinkRef at
        // once, so the service class, WSDL and handlers are then not used.
        String exportName = getMatchingJndiName(context.getEnvironmentMapping().getServiceRefMapping());
        if (exportName == null) {
            exportName = mappedName;
        }
        if (exportName != null) {
            return new LinkRef(exportName);
        }
        // The service class is required only when there is no link to an already bound service.
        if (serviceClass == null) {
            throw new EnvironmentException("The service reference " + name + " has no service interface.");
        }
        // The Reference is typed as the reference type if it is set, otherwise as the service
        // class. The factory is named by class name, so JNDI creates it at lookup.
        Reference ref = new Reference((type != null ? type : serviceClass).getName(), Factory.class.getName(), null);
        ref.add(new StringRefAddr("service-class", serviceClass.getName()));
        // port-type is added only when the reference type is neither the service class nor any
        // Service subtype, as with a reference typed as the generated service's port interface.
        if (type != null && type != serviceClass && !Service.class.isAssignableFrom(type)) {
            ref.add(new StringRefAddr("port-type", type.getName()));
        }
        if (wsdlLocation != null) {
            String wsdl = wsdlLocation;
            // A location without a colon is treated as a path relative to the root archive and
            // becomes a file URI. A location such as "http:..." or "file:..." is kept as it is.
            if (wsdl.indexOf(':') < 0 && context.getRootArchiveUri() != null) {
                wsdl = new File(context.getRootArchiveUri(), wsdl).toURI().toString();
            }
            ref.add(new StringRefAddr("wsdl", wsdl));
            // The service QName is recorded only together with a WSDL, because the factory reads
            // it only on the WSDL path.
            if (serviceStdDd != null && serviceStdDd.isSetServiceQname()) {
                ref.add(new StringRefAddr("service-qname", serviceStdDd.getServiceQname().getValue().toString()));
            }
        }
        for (String handler : handlerClassNames) {
            // Each handler becomes its own address of type "handler", and Reference keeps the
            // addresses in the order they were added.
            ref.add(new StringRefAddr("handler", handler));
        }
        return ref;
    }

    /**
     * Makes the service (and port) of a service reference with the context class loader.
     */
    public static class Factory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
                throws Exception {
            Reference ref = (Reference) obj;
            // The thread doing the lookup supplies the class loader, so the service, port and
            // handler classes resolve against that thread's context class loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class cls = loader.loadClass((String) ref.get("service-class").getContent());
            RefAddr wsdl = ref.get("wsdl");
            Service service;
            if (wsdl == null) {
                // Without a WSDL, the generated Service subclass is created through its
                // no-argument constructor.
                service = (Service) cls.newInstance();
            } else {
                RefAddr qname = ref.get("service-qname");
                WebServiceClient client = (WebServiceClient) cls.getAnnotation(WebServiceClient.class);
                // The (URL, QName) constructor is used, with the QName from the Reference if one
                // is present, else built from the class's @WebServiceClient targetNamespace and
                // name.
                Constructor ctor = cls.getConstructor(URL.class, QName.class);
                service = (Service) ctor.newInstance(new URL((String) wsdl.getContent()), qname != null
                        ? QName.valueOf((String) qname.getContent()) : new QName(client.targetNamespace(), client.name()));
            }
            final List<Class> handlers = new ArrayList<Class>();
            // Every address is visited in order and only the "handler" ones are taken, so the
            // declared handler order is preserved.
            for (Enumeration<RefAddr> e = ref.getAll(); e.hasMoreElements();) {
                RefAddr addr = e.nextElement();
                if (addr.getType().equals("handler")) {
                    handlers.add(loader.loadClass((String) addr.getContent()));
                }
            }
            if (!handlers.isEmpty()) {
                // The resolver is installed only when handlers exist; otherwise the service keeps
                // its own handler resolution.
                service.setHandlerResolver(new HandlerResolver() {
                    public List<Handler> getHandlerChain(PortInfo portInfo) {
                        List<Handler> chain = new ArrayList<Handler>();
                        for (Class handler : handlers) {
                            try {
                                // Every getHandlerChain call, for any port, creates fresh handler
                                // instances, so a class that cannot be instantiated fails at that
                                // point and not at lookup.
                                chain.add((Handler) handler.newInstance());
                            } catch (Exception ex) {
                                throw new IllegalStateException("The handler " + handler + " cannot be made.", ex);
                            }
                        }
                        return chain;
                    }
                });
            }
            RefAddr port = ref.get("port-type");
            // If a port-type was recorded, the port proxy of that interface is returned instead of
            // the service.
            return port == null ? service : service.getPort(loader.loadClass((String) port.getContent()));
        }
    }
}
