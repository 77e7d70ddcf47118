/*
 * Android build transform over the full project's class files that finds route nodes and injects
 * code into them through PigeonInjector, with a JSON cache kept for each variant. On a full build
 * it clears prior outputs and starts from an empty cache. On an incremental build it loads the
 * saved cache. It then runs scanRouteNodes and inject in that order, and saves the injector's
 * cache on a background thread. The cache file lives under the build directory, keyed by variant
 * name.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.JSON
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import java.io.File
import kotlin.concurrent.thread

/**
 *
 * PigeonTransform在transform时会按以下步骤进行操作
 * 1. 增量编译时读取缓存，否则使用空缓存
 * 2. 使用[PigeonInjector]扫描路由节点
 * 3. 使用[PigeonInjector]进行注入
 * 4. 在后台线程中将缓存写入文件
 *
 */
class PigeonTransform(private val project: Project,
                      private val config: PigeonConfig,
                      private val androidPath: String) : Transform() {
    override fun getName() = "PigeonTransform"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    /**
     * This only declares support, taken from config; transform still checks
     * transformInvocation.isIncremental, since a build may run non-incrementally anyway.
     */
    override fun isIncremental(): Boolean {
        return config.enableIncremental
    }

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    override fun transform(transformInvocation: TransformInvocation) {
        println("-----------start pigeon transform------------")
        val isIncremental = transformInvocation.isIncremental
        if (!isIncremental) {
            // Outputs from earlier runs are wiped so a full build never leaves stale classes
            // beside new ones.
            transformInvocation.outputProvider.deleteAll()
        }
        val variantName = transformInvocation.context.variantName
        val startReadCacheTime = System.currentTimeMillis()
        val cache = if (isIncremental) readCache(variantName) else Cache()
        println("initialize cache with : $cache")
        val injector = PigeonInjector(transformInvocation, cache, androidPath)

        val startScanRouteNodesTime = System.currentTimeMillis()
        // Scanning must finish before inject, which uses the route nodes it collected.
        injector.scanRouteNodes()

        val startInjectTime = System.currentTimeMillis()
        injector.inject()
        val endInjectTime = System.currentTimeMillis()
        // The injector's cache is saved after both steps, so it holds this run's scan results.
        saveCache(variantName, injector.cache)

        println("-----------end pigeon transform------------")
        // Each phase is the gap between consecutive timestamps, e.g. reads at 100, 130 and 400ms
        // give a scan cost of 270ms.
        println("read cache cost : ${startScanRouteNodesTime - startReadCacheTime}ms")
        println("scan route nodes cost : ${startInjectTime - startScanRouteNodesTime}ms")
        println("inject file cost : ${endInjectTime - startInjectTime}ms")
        println("total cost : ${endInjectTime - startReadCacheTime}ms")
    }

    /**
     * 读取缓存，基于增量编译考虑
     */
    private fun readCache(variantName: String): Cache {
        val cacheFile = getCacheFile(variantName)
        if (cacheFile.exists()) {
            // A missing file, as on the first build of a variant, falls through to an empty Cache.
            return JSON.parseObject(FileUtils.readFileToString(cacheFile), Cache::class.java)
        }
        return Cache()
    }

    /**
     * 保存缓存，基于增量编译考虑
     */
    private fun saveCache(variantName: String, cache: Cache) {
        // 在后台线程中写入缓存文件
        thread {
            // Transform returns without waiting for this write; commons-io creates the missing
            // parent directories.
            FileUtils.writeStringToFile(getCacheFile(variantName), JSON.toJSONString(cache))
        }
    }

    private fun getCacheFile(variantName: String): File {
        // For variant "debug" this yields
        // <buildDir>/intermediates/pigeon-cache/debug/pigeon-cache.json, giving each variant its
        // own cache.
        val dirPath = arrayOf(
                project.buildDir.path,
                "intermediates",
                "pigeon-cache",
                variantName
        ).joinToString(File.separator)
        return File(dirPath, "pigeon-cache.json")
    }
}
