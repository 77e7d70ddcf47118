/*
 * Predicates that pick cached records to remove during an incremental build, with a jar variant
 * and a class variant for each record type. Jar filters require inJar as well as a path match,
 * since folder records also carry a classPath. Class filters match by className alone, whatever
 * folder or jar the record came from.
 */
package xyz.drameto.pigeon

import java.util.function.Predicate

/**
 * 增量编译时用于移除缓存：JarFilter匹配在该jar包中找到的记录，ClassFilter匹配属于该类的记录
 */
internal class RouteNodeJarFilter(private val jarPath: String) : Predicate<RouteNode> {
    /**
     * For jar records classPath holds the jar's own path, as the scan visitor passes it.
     */
    override fun test(t: RouteNode) = t.inJar && t.classPath == jarPath
}

internal class InjectPointJarFilter(private val jarPath: String) : Predicate<InjectPoint> {
    /**
     * Inject points keep their jar in jarPath and leave classPath empty for jar records, so this
     * one compares jarPath.
     */
    override fun test(t: InjectPoint) = t.inJar && t.jarPath == jarPath
}

internal class ProviderJarFilter(private val jarPath: String) : Predicate<Provider> {
    override fun test(t: Provider) = t.inJar && t.classPath == jarPath
}

internal class InterceptorJarFilter(private val jarPath: String) : Predicate<Interceptor> {
    override fun test(t: Interceptor) = t.inJar && t.classPath == jarPath
}

internal class DispatcherJarFilter(private val jarPath: String) : Predicate<Dispatcher> {
    override fun test(t: Dispatcher) = t.inJar && t.classPath == jarPath
}

internal class RouteNodeClassFilter(private val className: String) : Predicate<RouteNode> {
    override fun test(t: RouteNode) = t.className == className
}

internal class InjectPointClassFilter(private val className: String) : Predicate<InjectPoint> {
    override fun test(t: InjectPoint) = t.className == className
}

internal class ProviderClassFilter(private val className: String) : Predicate<Provider> {
    override fun test(t: Provider) = t.className == className
}

internal class InterceptorClassFilter(private val className: String) : Predicate<Interceptor> {
    override fun test(t: Interceptor) = t.className == className
}

internal class DispatcherClassFilter(private val className: String) : Predicate<Dispatcher> {
    override fun test(t: Dispatcher) = t.className == className
}
