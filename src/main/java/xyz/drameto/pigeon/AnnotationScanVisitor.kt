/*
 * Reads one class's annotations with ASM and turns them into cache records. Interceptors,
 * dispatchers and inject points go into incrCache, the Cache passed in, while providers go
 * straight into the injector's shared cache. The @RouteNode url and the @Autowired fields are held
 * here until visitEnd. There a RouteNode is built only when a url was seen, the injector generates
 * its _Injector, and the node joins incrCache. Member values reach all of these through Values.
 */
package xyz.drameto.pigeon

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import xyz.drameto.pigeon.PigeonInjector.Companion.AUTO_WIRED_ANNOTATION_DESC
import xyz.drameto.pigeon.PigeonInjector.Companion.DISPATCHER_ANNOTATION_DESC
import xyz.drameto.pigeon.PigeonInjector.Companion.INJECT_ANNOTATION_DESC
import xyz.drameto.pigeon.PigeonInjector.Companion.INTERCEPTOR_ANNOTATION_DESC
import xyz.drameto.pigeon.PigeonInjector.Companion.PROVIDER_ANNOTATION_DESC
import xyz.drameto.pigeon.PigeonInjector.Companion.ROUTE_NODE_ANNOTATION_DESC

/**
 *
 * 扫描一个类的注解：路由节点及其Autowired字段、注入点、provider、拦截器和分发器
 */
internal class AnnotationScanVisitor(
        private val injector: PigeonInjector,
        private val className: String,
        private val isJarFile: Boolean,
        private val classPath: String,
        private val incrCache: Cache,
        private val asmApi: Int
) : ClassVisitor(asmApi) {

    private var url: String? = null
    /**
     * ASM visits every field before visitEnd, so this list is complete when the RouteNode is
     * built.
     */
    private val params = mutableListOf<RouteNodeParam>()

    override fun visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor? = when (desc) {
        ROUTE_NODE_ANNOTATION_DESC -> Values { url = it["url"] as String }
        // provider直接加入共享的缓存，扫描结束后的匹配要看到同一轮的所有provider
        PROVIDER_ANNOTATION_DESC -> {
            injector.cache.addProvider(Provider(className, isJarFile, classPath))
            null
        }
        INTERCEPTOR_ANNOTATION_DESC -> Values {
            // The int member arrives boxed and the cast unboxes it; a record equal in every field
            // to one already in the set is kept once.
            incrCache.schemeManager.interceptors.add(Interceptor(className, it["index"] as Int, isJarFile, classPath))
        }
        DISPATCHER_ANNOTATION_DESC -> Values {
            incrCache.schemeManager.dispatchers.add(Dispatcher(className, it["path"] as String, isJarFile, classPath))
        }
        else -> null
    }

    override fun visitField(access: Int, name: String, desc: String, signature: String?, value: Any?): FieldVisitor =
            object : FieldVisitor(asmApi) {
                override fun visitAnnotation(annotationDesc: String, visible: Boolean): AnnotationVisitor? =
                        if (annotationDesc != AUTO_WIRED_ANNOTATION_DESC) null
                        else Values { params.add(RouteNodeParam(it["key"] as String, name, desc)) }
            }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor =
            object : MethodVisitor(asmApi) {
                override fun visitAnnotation(annotationDesc: String, visible: Boolean): AnnotationVisitor? =
                        if (annotationDesc != INJECT_ANNOTATION_DESC) null
                        else Values {
                            // A jar point keeps its jar in jarPath with classPath empty, a folder
                            // point the reverse, the split InjectPointJarFilter relies on.
                            // singleton is compared to true because a member left at its default
                            // is not written to the class file, so a bare @Inject gives no entry
                            // and counts as false.
                            incrCache.injectPoints.add(InjectPoint(className, methodName = name, methodSignature = desc,
                                    inJar = isJarFile, classPath = if (isJarFile) "" else classPath,
                                    jarPath = if (isJarFile) classPath else "", isSingleton = it["singleton"] == true))
                        }
            }

    override fun visitEnd() {
        val routeUrl = url ?: return
        val routeNode = RouteNode(className, routeUrl, isJarFile, classPath, params)
        injector.generateInjector(routeNode)
        incrCache.routeNodes.add(routeNode)
    }

    /**
     * 收集注解的值，注解结束时交给onEnd
     */
    private inner class Values(private val onEnd: (Map<String, Any>) -> Unit) : AnnotationVisitor(asmApi) {
        /**
         * Only members reported through visit are collected; enum, array and nested-annotation
         * members use other visit methods not overridden here.
         */
        private val values = HashMap<String, Any>()

        override fun visit(name: String, value: Any) {
            values[name] = value
        }

        override fun visitEnd() = onEnd(values)
    }
}
