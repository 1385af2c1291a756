package jeus.container.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jeus.deploy.ValidationException;

/**
 * Reads the annotations of one kind of component metadata. A {@link ClassAnnotationReader}
 * hands it each class of a hierarchy, then the fields and methods each class declares.
 */
public interface AnnotationProcessor {
    void processClass(Class cls) throws ValidationException;

    void processField(Field field) throws ValidationException;

    void processMethod(Method method) throws ValidationException;
}
