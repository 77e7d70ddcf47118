/*
 * A mutable flag and a singleton that stores it in one file under the build folder, so a value
 * saved in one build is read back at the next.
 */
package xyz.drameto.pigeon

import org.gradle.api.Project
import java.io.File

/**
 *
 * enableIncremental决定[PigeonTransform.isIncremental]
 */
class PigeonConfig(var enableIncremental: Boolean = true)

/**
 * 把enableIncremental保存在build目录中pigeon缓存旁的文件里，使其对下一次构建也生效
 */
object ConfigUtils {
    private var config = PigeonConfig()
    private var configFile: File? = null

    /**
     * 应用插件时读取上一次构建留下的设置
     */
    fun load(project: Project): PigeonConfig {
        val file = File(project.buildDir, arrayOf("intermediates", "pigeon-cache", "pigeon-config").joinToString(File.separator))
        configFile = file
        // A missing file means true; otherwise the text must equal true, ignoring case, so "false"
        // or anything else gives false.
        config = PigeonConfig(!file.exists() || file.readText().toBoolean())
        return config
    }

    fun forbidIncremental() = save(false)

    fun enableIncremental() = save(true)

    private fun save(enable: Boolean) {
        config.enableIncremental = enable
        // Before load, configFile is null and only the in-memory flag changes.
        configFile?.run {
            parentFile.mkdirs()
            writeText(enable.toString())
        }
    }
}
