package xyz.drameto.pigeon.core;

/**
 * What an @Interceptor class implements.
 */
public interface SchemeInterceptor {
}
