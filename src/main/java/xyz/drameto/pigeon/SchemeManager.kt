/*
 * Records kept for the runtime SchemeManager class: the interceptors and dispatchers to register
 * and the paths where that class was found. Sets hold them, so a record scanned twice with equal
 * fields is kept once; the CtClass is left out of JSON.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

/**
 *
 * 运行时SchemeManager的记录：扫描到的拦截器、分发器，以及SchemeManager所在的jar包
 */
data class SchemeManager(
        var interceptors: MutableSet<Interceptor> = mutableSetOf(),
        var dispatchers: MutableSet<Dispatcher> = mutableSetOf(),
        var classPaths: MutableSet<String> = mutableSetOf(),
        @JSONField(serialize = false, deserialize = false)
        var schemeManagerCtClass: CtClass? = null
) {
    fun addClassPath(classPath: String) {
        classPaths.add(classPath)
    }

    /**
     * Merging unions the three sets but keeps this object's own schemeManagerCtClass.
     */
    fun mergeSchemeManager(other: SchemeManager) {
        interceptors.addAll(other.interceptors)
        dispatchers.addAll(other.dispatchers)
        classPaths.addAll(other.classPaths)
    }

    fun clear() {
        interceptors.clear()
        dispatchers.clear()
        classPaths.clear()
        schemeManagerCtClass = null
    }
}

/**
 * 被Interceptor注解的类
 */
data class Interceptor(
        var className: String = "",
        var index: Int = 0,
        var inJar: Boolean = false,
        var classPath: String = "")

/**
 * 被Dispatcher注解的类
 */
data class Dispatcher(
        var className: String = "",
        var path: String = "",
        var inJar: Boolean = false,
        var classPath: String = "")

/**
 * Ascending by index; compareTo cannot overflow as subtraction could. In this order, indexes 1
 * then 2 land at slots min(1,0)=0 and min(2,1)=1 of InterceptorChain.
 */
object InterceptorIndexComparator : Comparator<Interceptor> {
    override fun compare(o1: Interceptor, o2: Interceptor) = o1.index.compareTo(o2.index)
}
