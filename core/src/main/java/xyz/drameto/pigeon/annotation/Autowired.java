package xyz.drameto.pigeon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a route node that its generated _Injector reads from the Intent's extras under key.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Autowired {
    /**
     * Recorded by the scanner as the param's key, beside the field's name and descriptor.
     */
    String key();
}
