/*
 * Records of one route Activity and its Autowired fields, kept in the JSON cache between builds;
 * since every property has a default, Kotlin also gives a no-argument constructor.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

/**
 *
 * 承载路由节点（被RouteNode注解的Activity）信息的数据类
 */
data class RouteNode(
        // class文件的包名+类名
        var className: String = "",
        // RouteNode注解的url
        var url: String = "",
        // 该class文件是否在jar包中
        var inJar: Boolean = false,
        // 所在文件夹或jar包的路径
        var classPath: String = "",
        // 被Autowired注解的字段
        var params: MutableList<RouteNodeParam> = mutableListOf(),
        @JSONField(serialize = false, deserialize = false)
        var injectorCtClass: CtClass? = null
) {
    /**
     * A node with a blank url, such as the all-default one, is not valid.
     */
    val isValid: Boolean
        get() = url.isNotBlank()
}

/**
 * 被Autowired注解的字段，fieldType为JVM描述符，如"I"或"Ljava/lang/Integer;"
 */
data class RouteNodeParam(
        var key: String = "",
        var fieldName: String = "",
        var fieldType: String = "")
