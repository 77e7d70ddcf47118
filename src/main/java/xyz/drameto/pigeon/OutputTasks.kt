/*
 * Runnables and a per-file callback that fill the transform's outputs: whole copies of folders and
 * jars, deletion of a removed jar's output, a jar rewrite that leaves out given classes, and an
 * incremental sync of changed folder files. Each writes only under the dest it is given.
 */
package xyz.drameto.pigeon

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import javassist.CtClass
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.function.BiConsumer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * 把文件夹整个拷贝到transform的输出
 */
internal class DirectoryCopyTask(private val dir: DirectoryInput, private val dest: File) : Runnable {
    override fun run() = FileUtils.copyDirectory(dir.file, dest)
}

/**
 * 把jar包原样拷贝到transform的输出
 */
internal class JarCopyTask(private val jar: JarInput, private val dest: File) : Runnable {
    override fun run() = FileUtils.copyFile(jar.file, dest)
}

/**
 * 删除已移除的jar包的输出
 */
internal class DeletedJarTask(private val dest: File) : Runnable {
    override fun run() {
        FileUtils.deleteQuietly(dest)
    }
}

/**
 * 输出去掉了targets中各类的jar包：这些类生成或修改后已写入文件夹的输出，留在jar包中会重复
 */
internal class JarProcessTask(private val jar: JarInput,
                              private val dest: File,
                              private val targets: Set<CtClass>) : Runnable {
    override fun run() {
        // Class names become entry paths, for example a.b.C becomes a/b/C.class, and a nested
        // a.b.C$D becomes a/b/C$D.class.
        val entryNames = targets.map { it.name.replace('.', '/') + ".class" }
        // Opening the output stream fails when dest's folder does not exist, hence mkdirs first.
        dest.parentFile.mkdirs()
        ZipFile(jar.file).use { zip ->
            ZipOutputStream(dest.outputStream()).use { out ->
                zip.entries().asSequence().filter { it.name !in entryNames }.forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    zip.getInputStream(entry).use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }
}

/**
 * 增量编译时把文件夹中变化的文件同步到输出：新增或修改的文件拷贝（文件夹跳过），删除的一并删除
 */
internal class ChangedFileWriter(private val dir: DirectoryInput, private val dest: File) : BiConsumer<File, Status> {
    override fun accept(file: File, status: Status) {
        // For example, input folder classes/a/B.class maps to dest/a/B.class.
        val target = File(dest, file.relativeTo(dir.file).path)
        when (status) {
            Status.ADDED, Status.CHANGED -> if (file.isFile) FileUtils.copyFile(file, target)
            // deleteQuietly also removes a folder with its contents and raises nothing if the
            // target is already gone.
            Status.REMOVED -> FileUtils.deleteQuietly(target)
            else -> Unit
        }
    }
}
