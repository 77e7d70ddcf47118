/*
 * Gradle plugin that locates the compile SDK's android.jar and registers one PigeonTransform with
 * it and the config left by the last build.
 */
package xyz.drameto.pigeon

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File

/**
 *
 * 插件入口：在android { }之后应用，向AppExtension注册[PigeonTransform]
 */
class PigeonPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // getByType throws when no AppExtension exists, as in a project without the Android
        // application plugin.
        val android = project.extensions.getByType(AppExtension::class.java)
        val androidPath = File(android.sdkDirectory, arrayOf("platforms", android.compileSdkVersion, "android.jar")
                .joinToString(File.separator)).absolutePath
        android.registerTransform(PigeonTransform(project, ConfigUtils.load(project), androidPath))
    }
}
