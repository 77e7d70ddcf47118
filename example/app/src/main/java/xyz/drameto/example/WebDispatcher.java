/*
 * Dispatcher for "/web"; the tests ship its class inside web.jar.
 */
package xyz.drameto.example;

import xyz.drameto.pigeon.annotation.Dispatcher;
import xyz.drameto.pigeon.core.SchemeDispatcher;

@Dispatcher(path = "/web")
public class WebDispatcher implements SchemeDispatcher {
}
