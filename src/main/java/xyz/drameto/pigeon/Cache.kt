/*
 * Gathers route nodes, inject points, providers and a scheme manager, while fastjson skips the two
 * CtClass handles. clear resets all but providers. addIncrementalCache merges another Cache,
 * routing inject points through addInjectPoint so that equal points are kept once, with their
 * paths filled in.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

data class Cache(
    var routeNodes: MutableSet<RouteNode> = mutableSetOf(),
    var injectPoints: MutableSet<InjectPoint> = mutableSetOf(),
    var providers: MutableSet<Provider> = mutableSetOf(),
    var schemeManager: SchemeManager = SchemeManager(),
    var classPathInDir: String = "",
    @JSONField(serialize = false, deserialize = false)
    var routeMapCtClass: CtClass? = null,
    @JSONField(serialize = false, deserialize = false)
    var injectorDispatcherCtClass: CtClass? = null
) {
    fun clear() {
        routeNodes.clear()
        injectPoints.clear()
        // providers 不清空
        schemeManager.clear()
        classPathInDir = ""
        routeMapCtClass = null
        injectorDispatcherCtClass = null
    }

    fun addIncrementalCache(incrementalCache: Cache) {
        schemeManager.mergeSchemeManager(incrementalCache.schemeManager)
        routeNodes.addAll(incrementalCache.routeNodes)
        incrementalCache.injectPoints.forEach {
            // Points with a blank implClassName are dropped here and never enter this cache.
            if (it.implClassName.isNotBlank()) {
                addInjectPoint(it)
            }
        }
        providers.addAll(incrementalCache.providers)
    }

    private fun addInjectPoint(injectPoint: InjectPoint) {
        // 已存在相等的InjectPoint时，只补全其缺少的路径，不再添加
        injectPoints.forEach {
            if (it == injectPoint) {
                // Example: the kept point is in a jar with a blank classPath and the new one comes
                // from a directory, so the kept point takes the new classPath and stops being in a
                // jar.
                if (it.inJar && it.classPath.isBlank() && !injectPoint.inJar) {
                    it.classPath = injectPoint.classPath
                    it.inJar = false
                } else if (!it.inJar && it.jarPath.isBlank() && injectPoint.inJar) {
                    it.jarPath = injectPoint.jarPath
                }
                return
            }
        }
        injectPoints.add(injectPoint)
    }

    @Synchronized
    fun addProvider(provider: Provider) {
        providers.add(provider)
    }
}
