/*
 * Reads a class's @Resource and @EJB fields into a NamingEnvironment through ClassAnnotationReader
 * with an EnvironmentAnnotationProcessor. It then merges descriptor entries into the same
 * environment through EnvironmentDescriptorProcessor. Binding objects are resolved against an
 * EnvironmentContext whose module is a dynamic proxy. The checks are: a descriptor env-entry
 * supplies the value injected into an annotated field; an @EJB with beanName turns into a LinkRef
 * to a global name; a descriptor ejb-local-ref's ejb-link completes an annotated reference; and a
 * static target is refused.
 */
package jeus.container.namingenv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.naming.LinkRef;

import jeus.container.ExecutionModule;
import jeus.container.annotation.ClassAnnotationReader;
import jeus.deploy.InvalidAnnotationException;
import jeus.xml.binding.j2ee.EjbLinkType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefNameType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.JndiNameType;
import jeus.xml.binding.j2ee.XsdStringType;

import org.junit.jupiter.api.Test;

class EnvironmentAnnotationProcessorTest {
    public interface Greeter {
        String greet();
    }

    /**
     * The resource field has a name but no value, which only the descriptor supplies; the EJB
     * field names its bean directly.
     */
    public static class Bean {
        @Resource(name = "greeting")
        String greeting;
        @EJB(beanName = "GreeterBean")
        Greeter greeter;
    }

    /**
     * Only the reference name is given here, so the target bean must come from the descriptor's
     * ejb-link.
     */
    public static class LinkedBean {
        @EJB(name = "ejb/greeter")
        Greeter greeter;
    }

    /**
     * An annotated static field, which reading must reject.
     */
    public static class StaticTarget {
        @Resource
        static String name;
    }

    /**
     * Returns an environment filled from annotations alone; descriptor entries are merged into it
     * afterwards by the caller.
     */
    private static NamingEnvironment read(Class cls) throws Exception {
        NamingEnvironment env = new NamingEnvironment();
        ClassAnnotationReader reader = new ClassAnnotationReader(cls);
        reader.addAnnotationProcessor(new EnvironmentAnnotationProcessor(env));
        reader.process(true);
        return env;
    }

    /** A module whose beans are bound as java:global/app/bean!interface; no bean is named "". */
    private static EnvironmentContext context() {
        // For example, ("GreeterBean",
        // "jeus.container.namingenv.EnvironmentAnnotationProcessorTest$Greeter") yields
        // "java:global/app/GreeterBean!" followed by that interface name. Every other method
        // answers null.
        ExecutionModule module = (ExecutionModule) Proxy.newProxyInstance(ExecutionModule.class.getClassLoader(),
                new Class[] { ExecutionModule.class }, (proxy, method, args) ->
                        method.getName().equals("getEJBJndiNameFrom") && !"".equals(args[0])
                                ? "java:global/app/" + args[0] + "!" + args[1] : null);
        return new EnvironmentContext(module, null);
    }

    @Test
    void annotatedEntriesTakeTheDescriptorValueAndAreInjectedIntoAFreshInstance() throws Exception {
        NamingEnvironment env = read(Bean.class);
        EnvEntryType dd = new EnvEntryType();
        JndiNameType name = new JndiNameType();
        name.setValue("greeting");
        dd.setEnvEntryName(name);
        XsdStringType value = new XsdStringType();
        value.setValue("Hello");
        dd.setEnvEntryValue(value);
        JndiEnvironmentRefsGroup refs = new JndiEnvironmentRefsGroup();
        refs.simpleEnvEntryList = Collections.singletonList(dd);
        // The env-entry named "greeting" matches the annotation's name, so its "Hello" becomes the
        // value of that annotated entry.
        new EnvironmentDescriptorProcessor(env, getClass().getClassLoader()).process(refs);

        EnvironmentContext context = context();
        Bean bean = new Bean();
        InjectionInfo greeting = env.getInjectionInfo(Bean.class.getDeclaredField("greeting"));
        // The entry is looked up by the injection's export name, and its bound object is set into
        // a new Bean.
        greeting.inject(bean, env.getEntry(greeting.getJndiExportName()).getBindingObject(context));
        assertEquals("Hello", bean.greeting);
        InjectionInfo greeter = env.getInjectionInfo(Bean.class.getDeclaredField("greeter"));
        // The link is built from beanName and the field's type through the proxy's naming rule.
        LinkRef link = (LinkRef) env.getEntry(greeter.getJndiExportName()).getBindingObject(context);
        assertEquals("java:global/app/GreeterBean!" + Greeter.class.getName(), link.getLinkName());
    }

    @Test
    void descriptorEjbLocalRefCompletesTheAnnotatedReference() throws Exception {
        NamingEnvironment env = read(LinkedBean.class);
        EjbLocalRefType dd = new EjbLocalRefType();
        EjbRefNameType name = new EjbRefNameType();
        name.setValue("ejb/greeter");
        dd.setEjbRefName(name);
        EjbLinkType link = new EjbLinkType();
        link.setValue("OtherBean");
        dd.setEjbLink(link);
        JndiEnvironmentRefsGroup refs = new JndiEnvironmentRefsGroup();
        refs.ejbLocalRefList = Collections.singletonList(dd);
        // "OtherBean" fills the bean the annotation left open; the interface still comes from the
        // field type.
        new EnvironmentDescriptorProcessor(env, getClass().getClassLoader()).process(refs);

        // The annotated reference is bound under java:comp/env/ followed by its name.
        LinkRef bound = (LinkRef) env.getEntry("java:comp/env/ejb/greeter").getBindingObject(context());
        assertEquals("java:global/app/OtherBean!" + Greeter.class.getName(), bound.getLinkName());
    }

    @Test
    void staticInjectionTargetIsRefused() {
        // Refused while reading annotations, before any descriptor is seen.
        assertThrows(InvalidAnnotationException.class, () -> read(StaticTarget.class));
    }
}
