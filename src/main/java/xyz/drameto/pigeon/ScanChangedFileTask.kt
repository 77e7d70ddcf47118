/*
 * Callback run once per changed file of a folder input during an incremental build. A removed or
 * changed class is first dropped from the injector's cache by name. An added or changed class that
 * passes isValidClassPath is then parsed on the executor into its own fresh Cache, and the future
 * for it joins futures.
 */
package xyz.drameto.pigeon

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Status
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.function.BiConsumer

/**
 *
 * 增量编译时处理文件夹中变化的文件：删除或修改的类先移出缓存，新增或修改的class文件在线程池中重新扫描
 */
internal class ScanChangedFileTask(
        private val directoryInput: DirectoryInput,
        private val injector: PigeonInjector,
        private val executors: ExecutorService,
        private val futures: ArrayList<Future<Cache>>
) : BiConsumer<File, Status> {

    /**
     * Runs on the calling thread, so futures are only added there, before they are drained.
     */
    override fun accept(file: File, status: Status) {
        val className = injector.fetchClassName(file, directoryInput.file)
        // CHANGED takes both branches: the old records go first, then the new bytes are scanned.
        if (status == Status.REMOVED || status == Status.CHANGED) {
            injector.removeCacheByClassName(className)
        }
        if ((status == Status.ADDED || status == Status.CHANGED) && injector.isValidClassPath(file.absolutePath, File.separator)) {
            val inputDir = "${directoryInput.file.absolutePath}${File.separator}"
            futures.add(executors.submit(Callable {
                val incrCache = Cache()
                // use closes the class file's stream once parsing ends, even when it throws.
                file.inputStream().use { injector.parseAnnotationInDir(className, inputDir, it, incrCache) }
                incrCache
            }))
        }
    }
}
