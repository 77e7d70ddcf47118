/*
 * Empty example interceptor with index 1, first in the chain.
 */
package xyz.drameto.example;

import xyz.drameto.pigeon.annotation.Interceptor;
import xyz.drameto.pigeon.core.SchemeInterceptor;

@Interceptor(index = 1)
public class LogInterceptor implements SchemeInterceptor {
}
