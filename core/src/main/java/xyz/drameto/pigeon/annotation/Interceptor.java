/*
 * Also kept only in class files; the ASM scan reads index, and the test expects lower indexes
 * earlier in the chain.
 */
package xyz.drameto.pigeon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A SchemeInterceptor that SchemeManager.init() registers at index.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Interceptor {
    int index();
}
