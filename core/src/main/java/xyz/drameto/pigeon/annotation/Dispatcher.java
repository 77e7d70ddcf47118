/*
 * CLASS retention keeps path in the bytecode, where the plugin's ASM scan reads it, while runtime
 * reflection cannot see it.
 */
package xyz.drameto.pigeon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A SchemeDispatcher that SchemeManager.init() registers for path.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Dispatcher {
    String path();
}
