/*
 * Callable that scans one directory input for the injector. It adds the directory to the
 * injector's class pool so its classes can be resolved. It records the path on the shared cache
 * and returns the cache built by scanAnnotationInDir.
 */
package xyz.drameto.pigeon

import com.android.build.api.transform.DirectoryInput
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 *
 * 扫描文件夹的任务
 */
internal class ScanDirectoryTask(
        private val directoryInput: DirectoryInput,
        private val injector: PigeonInjector,
        private val executors: ExecutorService,
        private val futures: ArrayList<Future<Cache>>
) : Callable<Cache> {

    override fun call(): Cache {
        val dirPath = directoryInput.file.absolutePath
        injector.classPool.appendClassPath(dirPath)
        injector.cache.classPathInDir = dirPath
        return injector.scanAnnotationInDir(dirPath)
    }
}
