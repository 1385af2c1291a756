package jeus.container.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jeus.deploy.ValidationException;

/**
 * Walks a class, and optionally its superclasses from the top down, handing the class, its
 * declared fields and its declared methods to each registered {@link AnnotationProcessor}.
 */
public class ClassAnnotationReader {
    private final Class cls;
    private final List<AnnotationProcessor> processors = new ArrayList<AnnotationProcessor>();

    public ClassAnnotationReader(Class cls) {
        this.cls = cls;
    }

    public void addAnnotationProcessor(AnnotationProcessor processor) {
        processors.add(processor);
    }

    /**
     * @param withSuperClasses also read the superclasses below Object, the top one first, so
     *                         that a subclass's metadata is read after what it inherits
     */
    public void process(boolean withSuperClasses) throws ValidationException {
        LinkedList<Class> hierarchy = new LinkedList<Class>();
        for (Class c = cls; c != null && c != Object.class; c = withSuperClasses ? c.getSuperclass() : null) {
            hierarchy.addFirst(c);
        }
        for (AnnotationProcessor processor : processors) {
            for (Class c : hierarchy) {
                processor.processClass(c);
                for (Field field : c.getDeclaredFields()) {
                    processor.processField(field);
                }
                for (Method method : c.getDeclaredMethods()) {
                    processor.processMethod(method);
                }
            }
        }
    }
}
