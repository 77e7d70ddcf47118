/*
 * Describes one injection: the interface and implementation class names, a method name and
 * signature, where the annotated class lives (a jar path or a class path), and a singleton flag,
 * with the two CtClass handles kept out of fastjson.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass
import java.util.Objects

/**
 * methodName、methodSignature和isSingleton用于判断重复
 */
data class InjectPoint(
    var className: String = "", // 注入的接口类名
    var implClassName: String = "", // 需要注入的实现类类名
    var methodName: String = "",
    var methodSignature: String = "", // 方法的signature,用于解决重复的问题
    var inJar: Boolean = false, // 被注解类是否在jar包中
    var classPath: String = "", // 被注解类的路径
    var jarPath: String = "", // 被注解类在的jar包的路径
    var isSingleton: Boolean = false,
    @JSONField(serialize = false, deserialize = false)
    var injectCtClass: CtClass? = null,
    @JSONField(serialize = false, deserialize = false)
    var factoryCtClass: CtClass? = null
) {

    /**
     * Equality and hashCode ignore className, implClassName and paths.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is InjectPoint &&
            other.isSingleton == isSingleton &&
            other.methodName == methodName &&
            other.methodSignature == methodSignature
    }

    /**
     * Hashes the same three fields that equals compares, so a point from a jar and one from a
     * directory with the same method name, signature and flag land in one HashSet slot.
     */
    override fun hashCode() = Objects.hash(isSingleton, methodName, methodSignature)
}
