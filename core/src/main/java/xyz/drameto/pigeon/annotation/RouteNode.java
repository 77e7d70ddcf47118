package xyz.drameto.pigeon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An Activity that the plugin maps from url in xyz.drameto.generated.RouteMap.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RouteNode {
    /**
     * A blank url is invalid, and a double quote in it fails the injection compile.
     */
    String url();
}
