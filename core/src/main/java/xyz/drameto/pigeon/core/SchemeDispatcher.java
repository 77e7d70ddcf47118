package xyz.drameto.pigeon.core;

/**
 * What a @Dispatcher class implements.
 */
public interface SchemeDispatcher {
}
