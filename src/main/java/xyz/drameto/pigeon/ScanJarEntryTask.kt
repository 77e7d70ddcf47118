package xyz.drameto.pigeon

import com.android.build.api.transform.JarInput
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 *
 * 全量编译时扫描jar包的任务
 */
internal class ScanJarEntryTask(
        private val jarInput: JarInput,
        private val injector: PigeonInjector,
        private val executors: ExecutorService,
        private val futures: ArrayList<Future<Cache>>
) : Callable<Cache> {

    /**
     * Registers the jar with the class pool before scanning so classes in it can be resolved;
     * executors and futures go unused here.
     */
    override fun call(): Cache {
        val jarPath = jarInput.file.absolutePath
        // Has to come before the scan, which may look up classes in this jar.
        injector.classPool.appendClassPath(jarPath)
        return injector.scanAnnotationInJar(jarPath)
    }
}
