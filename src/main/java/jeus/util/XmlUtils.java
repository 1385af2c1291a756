package jeus.util;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import jeus.xml.binding.util.JeusBindingInterface;

/**
 * Helpers for the generated configuration model.
 */
public final class XmlUtils {
    private static final String GET_DEFAULT = "getDefault";

    private XmlUtils() {
    }

    /**
     * Sets every unset property that has a schema default (a <code>getDefaultX()</code>) to that
     * default, in the object and in every configuration object it holds. Returns the object.
     */
    public static <T> T fillDefault(T jaxbObject) {
        if (jaxbObject instanceof JeusBindingInterface) {
            try {
                fill(jaxbObject);
            } catch (Exception e) {
                throw new JeusRuntimeException("failed to fill the defaults of " + jaxbObject.getClass().getName(), e);
            }
        }
        return jaxbObject;
    }

    private static void fill(Object object) throws Exception {
        Class<?> type = object.getClass();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!name.startsWith("isSet") || method.getParameterTypes().length != 0) {
                continue;
            }
            String property = name.substring("isSet".length());
            if ((Boolean) method.invoke(object)) {
                fillChild(type.getMethod("get" + property).invoke(object));
            } else {
                Method defaultValue = findMethod(type, GET_DEFAULT + property, 0);
                Method setter = findMethod(type, "set" + property, 1);
                if (defaultValue != null && setter != null) {
                    setter.invoke(object, defaultValue.invoke(object));
                }
            }
        }
    }

    private static void fillChild(Object value) throws Exception {
        if (value instanceof JAXBElement) {
            fillChild(((JAXBElement<?>) value).getValue());
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                fillChild(element);
            }
        } else if (value instanceof JeusBindingInterface) {
            fill(value);
        }
    }

    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * The XML text of a binding object without the XML declaration, for logs and plans; the
     * object's own text when it cannot be marshalled.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String stripToString(Object jaxbObject) {
        if (jaxbObject == null) {
            return null;
        }
        try {
            boolean element = jaxbObject instanceof JAXBElement;
            Class type = element ? ((JAXBElement) jaxbObject).getDeclaredType() : jaxbObject.getClass();
            Object root = jaxbObject;
            XmlType xmlType = (XmlType) type.getAnnotation(XmlType.class);
            if (!element && !type.isAnnotationPresent(XmlRootElement.class) && xmlType != null) {
                String name = xmlType.name().replaceFirst("-?[tT]ype$", "");
                root = new JAXBElement(new QName(xmlType.namespace(), name), type, jaxbObject);
            }
            Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal(root, writer);
            return writer.toString();
        } catch (JAXBException e) {
            return String.valueOf(jaxbObject);
        }
    }
}
