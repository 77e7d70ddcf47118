/*
 * Maps each folder or jar path to the classes recorded for it; a null ctClass is ignored, and
 * getInjectTargets returns a copy, or null for an unknown path.
 */
package xyz.drameto.pigeon

import javassist.CtClass

/**
 *
 * 记录每个文件夹或jar包中生成或修改过的类；扫描线程也会写入，所以方法都是同步的
 */
internal class InjectContainer {
    private val targets = HashMap<String, MutableSet<CtClass>>()

    @Synchronized
    fun addTarget(path: String, ctClass: CtClass?) {
        if (ctClass != null) {
            targets.getOrPut(path) { mutableSetOf() }.add(ctClass)
        }
    }

    @Synchronized
    fun getInjectTargets(jarPath: String): Set<CtClass>? = targets[jarPath]?.toSet()

    @Synchronized
    override fun toString() = targets.mapValues { entry -> entry.value.map { it.name } }.toString()
}
