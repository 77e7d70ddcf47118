/*
 * End-to-end tests of the transform. Before each test, javac builds core.jar from the runtime and
 * a class folder from the example app, and WebDispatcher's class is moved into web.jar; the
 * android stubs come from the test classpath. Each test runs the transform through dynamic proxies
 * that answer AGP's interface calls by method name. It then loads the outputs in an isolated
 * URLClassLoader and checks the generated behaviour by reflection. Incremental runs pass changed
 * files and jar statuses explicitly, and the cache file is polled because a background thread
 * writes it.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.JSON
import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import javassist.CannotCompileException
import javassist.ClassPool
import org.gradle.api.Project
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLClassLoader
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider

/**
 * Drives [PigeonTransform] as AGP does, over the example app's classes (a directory, less
 * WebDispatcher, which is in web.jar) and the runtime in core.jar, compiled against the android stubs.
 */
class PigeonTransformTest {
    /**
     * Each test gets fresh folders, deleted afterwards, so no build shares output, config or cache
     * with another.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The android stubs are whichever jar or folder holds android.app.Activity on the test
     * classpath.
     */
    private val androidJar = File(Class.forName("android.app.Activity").protectionDomain.codeSource.location.toURI())
    /**
     * Resolved against the working directory, so tests must run with the project root as that
     * directory.
     */
    private val exampleDir = File("example/app/src/main/java/xyz/drameto/example")
    private lateinit var coreJar: File
    private lateinit var webJar: File
    private lateinit var classes: File
    private lateinit var out: File
    private lateinit var project: Project

    @Before
    fun compileExample() {
        // Core compiles first because the example's sources need its classes on the classpath.
        val coreClasses = compile(File("core/src/main/java").walk().filter { it.isFile }.toList())
        coreJar = jar(coreClasses, "core.jar")
        // listFiles gives null when exampleDir is absent, which !! turns into an immediate
        // failure.
        classes = compile(exampleDir.listFiles()!!.toList(), coreClasses)
        val web = tmp.newFolder()
        // Copy then delete moves WebDispatcher out of the folder, so the transform sees it only in
        // web.jar.
        File(classes, "xyz/drameto/example/WebDispatcher.class").copyTo(File(web, "xyz/drameto/example/WebDispatcher.class"))
        File(classes, "xyz/drameto/example/WebDispatcher.class").delete()
        webJar = jar(web, "web.jar")
        out = tmp.newFolder("out")
        val buildDir = tmp.newFolder("build")
        // The proxy answers every Project method with buildDir, so project.buildDir is this test's
        // own folder.
        project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> buildDir } as Project
    }

    @Test
    fun routeMapMapsEachUrlToItsActivity() {
        val loader = transform()
        // route gives the Class the generated RouteMap holds, compared with the one this loader
        // loads.
        assertEquals(loader.loadClass("xyz.drameto.example.MainActivity"), route(loader, "pigeon://main"))
        assertEquals(loader.loadClass("xyz.drameto.example.DetailActivity"), route(loader, "pigeon://detail"))
    }

    @Test
    fun injectorsPassTheVerifierAndTheDispatcherCallsThem() {
        val loader = transform()
        val injectors = listOf("xyz.drameto.example.MainActivity_Injector", "xyz.drameto.example.DetailActivity_Injector")
        // Initializing each class forces it to be linked and verified, so malformed generated
        // bytecode fails here.
        injectors.forEach { Class.forName(it, true, loader) }
        Class.forName(PigeonInjector.INJECTOR_DISPATCHER_CLASS_NAME, true, loader)
        // A fresh Javassist pool over the class output; refClasses lists the class names the
        // dispatcher refers to.
        val pool = ClassPool().apply { appendClassPath(File(out, "classes").path) }
        assertTrue(pool.get(PigeonInjector.INJECTOR_DISPATCHER_CLASS_NAME).refClasses.containsAll(injectors))
    }

    @Test
    fun injectMethodsReturnTheProvider() {
        // Everything goes through reflection because the loader shares no classes with the test.
        val greetings = transform().loadClass("xyz.drameto.example.Greetings").newInstance()
        val greeter = { name: String -> greetings.javaClass.getMethod(name).invoke(greetings) }
        assertEquals("xyz.drameto.example.HelloGreeter", greeter("greeter").javaClass.name)
        // Plain @Inject: two calls give two distinct objects.
        assertNotSame(greeter("greeter"), greeter("greeter"))
        assertEquals("xyz.drameto.example.HelloGreeter", greeter("sharedGreeter").javaClass.name)
        // singleton = true: both calls give the very same object.
        assertSame(greeter("sharedGreeter"), greeter("sharedGreeter"))
    }

    @Test
    fun schemeManagerRegistersInterceptorsInIndexOrderAndDispatchers() {
        val manager = transform().loadClass(PigeonInjector.SCHEME_MANAGER_CLASS_NAME).newInstance()
        // Both fields are protected, so they are read reflectively, the list through
        // InterceptorChain.
        val interceptors = field(field(manager, "mInterceptorChain"), "mInterceptors") as List<*>
        // Indexes 1 and 2 must come out as Log then Auth.
        assertEquals(listOf("LogInterceptor", "AuthInterceptor"), interceptors.map { it!!.javaClass.simpleName })
        // One dispatcher comes from the folder and one from web.jar; both keys must be registered.
        assertEquals(setOf("/web", "/native"), (field(manager, "mDispatchers") as Map<*, *>).keys)
    }

    @Test
    fun outputsHoldEachClassOnce() {
        transform()
        // Paths under the class output plus every entry name of both output jars; a class written
        // to the folder and also left in a jar would appear twice.
        val names = File(out, "classes").walk().filter { it.isFile }.map { it.relativeTo(File(out, "classes")).path }.toList() +
                listOf("core.jar", "web.jar").flatMap { jar -> ZipFile(File(out, jar)).use { zip -> zip.entries().toList().map { it.name } } }
        // Equal sizes mean no path repeats.
        assertEquals(names.size, names.toSet().size)
        // Generated classes, the rewritten SchemeManager and an untouched runtime class must each
        // be present somewhere.
        assertTrue(names.containsAll(listOf("xyz/drameto/generated/RouteMap.class", "xyz/drameto/pigeon/core/SchemeManager.class",
                "xyz/drameto/example/HelloGreeter_Factory.class", "xyz/drameto/pigeon/core/InterceptorChain.class")))
        // web.jar holds nothing the transform changes, so its output must match the input byte for
        // byte.
        assertArrayEquals(webJar.readBytes(), File(out, "web.jar").readBytes())
    }

    @Test
    fun incrementalBuildRescansChangesAndDropsRemovedOnes() {
        // A full build first, so cache and outputs exist for the incremental one.
        transform()
        // The debug part comes from the Context proxy, which answers "debug" to every call.
        val cacheFile = File(project.buildDir, "intermediates/pigeon-cache/debug/pigeon-cache.json")
        val firstCache = readCache(cacheFile, "")
        val detail = File(tmp.newFolder(), "DetailActivity.java")
        detail.writeText(File(exampleDir, "DetailActivity.java").readText().replace("pigeon://detail", "pigeon://detail2"))
        val detailClass = File(classes, "xyz/drameto/example/DetailActivity.class")
        File(compile(listOf(detail), coreJar), "xyz/drameto/example/DetailActivity.class").copyTo(detailClass, true)
        val nativeClass = File(classes, "xyz/drameto/example/NativeDispatcher.class")
        // NativeDispatcher's class is deleted, a REMOVED file.
        nativeClass.delete()
        val webClass = File(classes, "xyz/drameto/example/WebDispatcher.class")
        // WebDispatcher's bytes are written into the folder as an ADDED file while web.jar is
        // reported REMOVED, so the class moves from jar to folder.
        ZipFile(webJar).use { zip -> webClass.writeBytes(zip.getInputStream(zip.getEntry("xyz/drameto/example/WebDispatcher.class")).readBytes()) }

        // Executor threads have default names pool-N-thread-M; those alive before the build are
        // left out of the check.
        val threads = { Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("pool-\\d+-thread-\\d+")) }.toSet() }
        val threadsBefore = threads()
        val loader = transform(true, mapOf(detailClass to Status.CHANGED, nativeClass to Status.REMOVED, webClass to Status.ADDED),
                mapOf(coreJar to Status.NOTCHANGED, webJar to Status.REMOVED))
        // A REMOVED jar's output must be deleted.
        assertFalse(File(out, "web.jar").exists())
        assertFalse(File(out, "classes/xyz/drameto/example/NativeDispatcher.class").exists())
        assertEquals(loader.loadClass("xyz.drameto.example.DetailActivity"), route(loader, "pigeon://detail2"))
        // The old url must no longer map, so the changed class's earlier route record was dropped.
        assertNull(route(loader, "pigeon://detail"))
        val manager = loader.loadClass(PigeonInjector.SCHEME_MANAGER_CLASS_NAME).newInstance()
        // /native went with its class; /web survives, now from the folder.
        assertEquals(setOf("/web"), (field(manager, "mDispatchers") as Map<*, *>).keys)
        // Waits for a cache differing from the first; its single dispatcher must now come from the
        // folder, not the jar.
        assertEquals(listOf(false), readCache(cacheFile, firstCache).schemeManager.dispatchers.map { it.inJar })
        // the pools of the build are shut down, so no thread of theirs outlives it
        val deadline = System.currentTimeMillis() + 2000
        // Pool threads may take a moment to exit after shutdown, so this polls for up to 2000 ms
        // in 20 ms steps.
        while ((threads() - threadsBefore).isNotEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(emptySet<Thread>(), threads() - threadsBefore)
    }

    @Test
    fun twoProvidersForOneInjectPointFailTheBuild() {
        // A second @Provider of Greeter is compiled into the folder before the build.
        source("OtherGreeter", "@xyz.drameto.pigeon.annotation.Provider public class OtherGreeter implements Greeter {" +
                " public String greet(String name) { return name; } }")
        val error = assertThrows(RuntimeException::class.java) { transform() }
        assertTrue(error.message!!.contains("more than one"))
    }

    @Test
    fun noSchemeManagerFailsTheBuild() {
        // With core.jar left out, no input holds the runtime SchemeManager class; the exact
        // message is checked.
        val error = assertThrows(RuntimeException::class.java) { transform(jars = mapOf(webJar to Status.NOTCHANGED)) }
        assertEquals("cannot find scheme manager", error.message)
    }

    @Test
    fun compileFailureTurnsIncrementalOffUntilAnInjectSucceeds() {
        // The url in the Java source is a"b, holding a double quote; the build is expected to fail
        // with Javassist's CannotCompileException.
        val quote = source("QuoteActivity", "@xyz.drameto.pigeon.annotation.RouteNode(url = \"a\\\"b\")" +
                " public class QuoteActivity extends android.app.Activity {}")
        assertThrows(CannotCompileException::class.java) { transform() }
        // A transform built from a freshly loaded config must report non-incremental, so the
        // failed build saved false to the config file.
        assertFalse(PigeonTransform(project, ConfigUtils.load(project), androidJar.path).isIncremental)
        // quote is the copied class file, so deleting it takes the class out of the next build.
        quote.delete()
        transform()
        // The successful build must have saved true again.
        assertTrue(PigeonTransform(project, ConfigUtils.load(project), androidJar.path).isIncremental)
    }

    @Test
    fun mergeKeepsOneInjectPointWithBothPathsAndDropsUnmatchedOnes() {
        // Works on Cache alone, with no transform: one inject point A.m first known from a.jar.
        val cache = Cache(injectPoints = mutableSetOf(InjectPoint("A", "P", "m", "()LI;", inJar = true, jarPath = "a.jar")))
        val found = Cache(providers = mutableSetOf(Provider("P")), schemeManager = SchemeManager(dispatchers = mutableSetOf(Dispatcher("D", "/d"))))
        found.injectPoints.add(InjectPoint("A", "P", "m", "()LI;", classPath = "dir/"))
        // found rescans A.m from a folder and adds B.n, which the test name calls unmatched and
        // expects dropped.
        found.injectPoints.add(InjectPoint("B", "", "n", "()LI;", classPath = "dir/"))
        cache.addIncrementalCache(found)
        // A.m arrives again, now from b.jar.
        cache.addIncrementalCache(Cache(injectPoints = mutableSetOf(InjectPoint("A", "P", "m", "()LI;", inJar = true, jarPath = "b.jar"))))
        val point = cache.injectPoints.single()
        // The single surviving point has inJar false, the folder's classPath, and keeps a.jar, not
        // b.jar, as jarPath.
        assertEquals(listOf(false, "dir/", "a.jar"), listOf(point.inJar, point.classPath, point.jarPath))
        // The test expects equality to hold for a point given only the method name and signature.
        assertTrue(cache.injectPoints.contains(InjectPoint(methodName = "m", methodSignature = "()LI;")))
        // found's provider and dispatcher are merged in unchanged.
        assertEquals(setOf(Provider("P")), cache.providers)
        assertEquals(setOf(Dispatcher("D", "/d")), cache.schemeManager.dispatchers)
    }

    /** Runs the transform on the example's classes and jars; gives a loader over its outputs. */
    private fun transform(incremental: Boolean = false, changed: Map<File, Status> = emptyMap(),
                          jars: Map<File, Status> = mapOf(coreJar to Status.NOTCHANGED, webJar to Status.NOTCHANGED)): ClassLoader {
        // The folder input answers getDirectoryInputs; every other TransformInput call gets the
        // jar list.
        val input = proxy<TransformInput> { name, _ ->
            if (name == "getDirectoryInputs") listOf(content(classes, Status.NOTCHANGED, changed)) else jars.map { content(it.key, it.value) }
        }
        // deleteAll empties out; every other call resolves its first argument, the content name,
        // under out.
        val outputs = proxy<TransformOutputProvider> { name, args -> if (name == "deleteAll") out.deleteRecursively() else File(out, args[0] as String) }
        val context = proxy<Context> { _, _ -> "debug" }
        // Answers come from the map by method name; any method not listed gets null.
        PigeonTransform(project, ConfigUtils.load(project), androidJar.path).transform(proxy { name, _ ->
            mapOf("getInputs" to listOf(input), "getOutputProvider" to outputs, "isIncremental" to incremental, "getContext" to context)[name]
        })
        // A null parent keeps the test's own classpath out, so only the outputs and the stubs
        // resolve.
        val paths = listOf(File(out, "classes"), File(out, "core.jar"), File(out, "web.jar"), androidJar)
        return URLClassLoader(paths.map { it.toURI().toURL() }.toTypedArray(), null)
    }

    /**
     * One proxy implements both input interfaces; getName gives "classes" for a folder and the
     * file name otherwise, which become the output names out/classes, out/core.jar and
     * out/web.jar.
     */
    private fun content(file: File, status: Status, changed: Map<File, Status> = emptyMap()) =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JarInput::class.java, DirectoryInput::class.java)) { _, method, _ ->
                mapOf("getFile" to file, "getName" to if (file.isDirectory) "classes" else file.name, "getStatus" to status, "getChangedFiles" to changed)[method.name]
            } as JarInput

    /**
     * Reified T picks the interface; a no-argument call passes null args, turned into an empty
     * array.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?) =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, args ->
                answer(method.name, args ?: arrayOf())
            } as T

    private fun compile(sources: List<File>, vararg classPath: File): File {
        val dest = tmp.newFolder()
        val cp = (classPath.toList() + androidJar).joinToString(File.pathSeparator)
        // --release 8 compiles against the Java 8 platform API and writes Java 8 class files.
        val args = listOf("-d", dest.path, "-cp", cp, "--release", "8") + sources.map { it.path }
        // javac's run returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()))
        return dest
    }

    /** Compiles one more class of the example's package into its classes. */
    private fun source(name: String, body: String): File {
        val file = File(tmp.newFolder(), "$name.java")
        file.writeText("package xyz.drameto.example;\n$body\n")
        // Compiled against the example classes and core.jar, then copied into the class folder;
        // the copy is returned.
        return File(compile(listOf(file), classes, coreJar), "xyz/drameto/example/$name.class")
                .copyTo(File(classes, "xyz/drameto/example/$name.class"))
    }

    private fun jar(dir: File, name: String): File {
        val jar = File(tmp.root, name)
        ZipOutputStream(jar.outputStream()).use { zip ->
            dir.walk().filter { it.isFile }.forEach {
                // invariantSeparatorsPath gives / separators whatever the OS, as zip entry names
                // need.
                zip.putNextEntry(java.util.zip.ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                zip.write(it.readBytes())
            }
        }
        return jar
    }

    /** What the generated RouteMap gives for url. */
    private fun route(loader: ClassLoader, url: String): Any? {
        // A fresh RouteMap is queried with get(url); the tests expect null for a url it does not
        // map.
        val routeMap = loader.loadClass(PigeonInjector.ROUTE_MAP_CLASS_NAME).newInstance()
        return routeMap.javaClass.getMethod("get", String::class.java).invoke(routeMap, url)
    }

    /**
     * getDeclaredField finds fields declared on obj's own class only, not inherited ones.
     */
    private fun field(obj: Any, name: String) = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)

    /** The cache is written by a background thread: waits until the file parses and is not the previous one. */
    private fun readCache(file: File, previous: Any): Cache {
        repeat(100) {
            // A half-written file fails to parse and is retried, for about 2 s at most.
            runCatching { JSON.parseObject(file.readText(), Cache::class.java) }.getOrNull()?.takeIf { it != previous }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no cache in $file")
    }
}
