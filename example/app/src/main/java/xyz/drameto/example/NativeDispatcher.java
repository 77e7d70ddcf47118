/*
 * Empty dispatcher registered for "/native"; the incremental test deletes its class.
 */
package xyz.drameto.example;

import xyz.drameto.pigeon.annotation.Dispatcher;
import xyz.drameto.pigeon.core.SchemeDispatcher;

@Dispatcher(path = "/native")
public class NativeDispatcher implements SchemeDispatcher {
}
