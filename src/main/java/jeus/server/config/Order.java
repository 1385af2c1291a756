package jeus.server.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents order information annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {
    /** Returns order. */
    public int value() default Integer.MAX_VALUE;
    
    /** Returns relative position. */
    public String position() default "relative";
}
