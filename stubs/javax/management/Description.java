/*
 * Stand-in for the @Description annotation that the MBean interfaces import from
 * javax.management, which no JDK or served jar has. It lets the interfaces compile; at run time
 * the JDK's java.management module owns the package, so the annotation is simply absent.
 */
package javax.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD })
public @interface Description {
	String value();
}
