/*
 * Callable that scans one added or changed jar's annotations and returns what it found as a Cache.
 */
package xyz.drameto.pigeon

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 *
 * 增量编译时扫描新增或修改过的jar包的任务，jar包已在提交前加入class pool
 */
internal class ScanJarChangeTask(
        private val jarPath: String,
        private val injector: PigeonInjector,
        private val executors: ExecutorService,
        private val futures: ArrayList<Future<Cache>>
) : Callable<Cache> {

    override fun call(): Cache = injector.scanAnnotationInJar(jarPath)
}
