package xyz.drameto.pigeon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method whose return is replaced by the @Provider of its return type, one instance in all when singleton.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    /**
     * Read as it["singleton"] == true, so an unset value counts as false.
     */
    boolean singleton() default false;
}
