/*
 * Runs the annotation scan and bytecode rewrite steps of an Android build transform.
 * scanRouteNodes hands every input jar and directory to scan tasks on a thread pool; each task
 * yields a Cache, built through the parse methods here with ASM. Each new inject point is then
 * paired with the one provider whose class is a subtype of its return type, and the results are
 * merged into the shared cache. inject must come after that: with Javassist it builds RouteMap and
 * InjectorDispatcher, rewrites each inject method to return a provider instance, and fills
 * SchemeManager.init with interceptor and dispatcher registrations. Every built or changed class
 * is registered in an InjectContainer under the directory or jar it belongs to, then written out;
 * jars holding targets are rewritten and the others copied. On incremental builds only changed
 * inputs are rescanned, and the entries of removed or changed jars are dropped first.
 */
package xyz.drameto.pigeon

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import java.io.File
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.zip.ZipFile
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewConstructor
import javassist.CtNewMethod
import javassist.bytecode.CodeAttribute
import javassist.bytecode.CodeIterator
import javassist.bytecode.MethodInfo
import javassist.bytecode.Opcode
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes

/**
 * Works on one build pass: the invocation supplies inputs, outputs and the incremental flag, cache
 * collects everything scanned plus the generated classes, and androidPath is put on the class pool
 * so framework types resolve when source is compiled.
 */
class PigeonInjector(private val transformInvocation: TransformInvocation,
                     val cache: Cache,
                     private val androidPath: String) {

    /**
     * A pool of its own rather than the default one; scanRouteNodes adds the system path,
     * androidPath and each input, so lookups and compiled snippets can see both app and framework
     * classes.
     */
    internal val classPool = ClassPool()
    /**
     * Maps each directory or jar path to the classes built or changed for it; copyOrProcessJar
     * asks it which jars must be rewritten.
     */
    private val container = InjectContainer()
    private val activityCtClass = classPool.getOrNull(ACTIVITY)
    /**
     * Holds one Cache per finished scan task and is filled only after every future has completed.
     */
    private val incrementalCache = mutableSetOf<Cache>()

    fun scanRouteNodes() {
        classPool.appendSystemPath()
        classPool.appendClassPath(androidPath)
        val scanExecutors = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
        val futures = ArrayList<Future<Cache>>()
        //处理增量更新
        if (isIncremental()) {
            // Every jar and directory is put on the pool even when unchanged, so unchanged classes
            // still resolve when providers are matched and when code is compiled.
            transformInvocation.inputs.forEach { transformInput ->
                transformInput.jarInputs.forEach { jar ->
                    val path = jar.file.absolutePath
                    classPool.appendClassPath(path)
                    println("incremental jar change: $path, status:${jar.status}")
                    jar.status.apply {
                        // A REMOVED or CHANGED jar first loses all its cached entries; a CHANGED
                        // jar is then rescanned like an ADDED one, so its entries are rebuilt
                        // instead of duplicated. NOTCHANGED jars are neither cleared nor scanned.
                        if (this in arrayOf(Status.REMOVED, Status.CHANGED)) {
                            removeCacheByJarPath(path)
                        }
                        if (this in arrayOf(Status.ADDED, Status.CHANGED)) {
                            val future = scanExecutors.submit(ScanJarChangeTask(path, this@PigeonInjector,scanExecutors,futures))
                            futures.add(future)
                        }
                    }
                }
                transformInput.directoryInputs.forEach { dir ->
                    classPool.appendClassPath(dir.file.absolutePath)
                    // changedFiles maps each touched file to its status; every entry is handed to
                    // ScanChangedFileTask.
                    dir.changedFiles.forEach(ScanChangedFileTask(dir, this,scanExecutors, futures))
                }
            }
        } else {
            // Full build: every jar and directory is scanned, and no entries are removed from
            // cache beforehand.
            transformInvocation.inputs.forEach { transformInput ->
                transformInput.jarInputs.forEach { jar ->
                    val future = scanExecutors.submit(ScanJarEntryTask(jar, this,scanExecutors,futures))
                    futures.add(future)
                }
                transformInput.directoryInputs.forEach { dir ->
                    val future = scanExecutors.submit(ScanDirectoryTask(dir, this,scanExecutors, futures))
                    futures.add(future)
                }
            }
        }
        // Blocks until every scan task has finished. Futures are only added on this thread, before
        // this loop.
        futures.forEach { incrementalCache.add(it.get()) }
        // Scan tasks add providers straight into cache (Cache.addProvider), so cache.providers
        // already holds every provider of this pass before the incremental caches are merged in.
        incrementalCache.forEach { incrCache ->
            incrCache.injectPoints.forEach { point ->
                cache.providers.forEach { provider ->
                    val providerCtClass = classPool.getOrNull(provider.className)
                    //获取返回值的类型
                    val injectPointReturnType = point.methodSignature.substringAfter(")L").substringBefore(";").replace("/",".")
                    // The return type is cut out of the signature, e.g. "()Lcom/a/Car;" gives
                    // "com/a/Car;" after ")L", then "com/a/Car", then "com.a.Car", which is looked
                    // up in the pool.
                    val injectPointCtClass = classPool.getOrNull(injectPointReturnType)
                    // Every provider in cache is tested against every inject point found in this
                    // pass; a provider matches when its class is a subtype of the point's return
                    // type.
                    if (providerCtClass.subtypeOf(injectPointCtClass)) {
                        // An implementation already set means a second provider matched the same
                        // point, so the build stops instead of choosing one.
                        if (point.implClassName.isNotBlank()) {
                            throw RuntimeException("a inject point requires only one provider, but more than one is found: [$provider" +
                                    ", ${point.implClassName}]")
                        }
                        point.implClassName = provider.className
                        println("found injectPoint: $point")
                    }
                }
            }
            // Merged only after its points are resolved; inject points already held in cache are
            // not matched again in this loop.
            cache.addIncrementalCache(incrCache)
        }
        // The pool is shut down only after every future has been drained.
        scanExecutors.shutdown()
    }

    /**
     * Removes, through the jar-path filters, entries from all five collections, interceptors and
     * dispatchers included, so a removed jar leaves nothing behind and a changed one can be
     * rescanned without duplicates.
     */
    private fun removeCacheByJarPath(jarPath: String) {
        println("removeCacheByJar:$jarPath")
        cache.routeNodes.removeIf(RouteNodeJarFilter(jarPath))
        cache.injectPoints.removeIf(InjectPointJarFilter(jarPath))
        cache.providers.removeIf(ProviderJarFilter(jarPath))
        cache.schemeManager.interceptors.removeIf(InterceptorJarFilter(jarPath))
        cache.schemeManager.dispatchers.removeIf(DispatcherJarFilter(jarPath))
    }

    /**
     * Same clearing as removeCacheByJarPath, keyed by class name instead of jar path.
     */
    internal fun removeCacheByClassName(className: String) {
        println("removeCacheByClassName:$className")
        cache.routeNodes.removeIf(RouteNodeClassFilter(className))
        cache.injectPoints.removeIf(InjectPointClassFilter(className))
        cache.providers.removeIf(ProviderClassFilter(className))
        cache.schemeManager.interceptors.removeIf(InterceptorClassFilter(className))
        cache.schemeManager.dispatchers.removeIf(DispatcherClassFilter(className))
    }


    private fun isIncremental() = transformInvocation.isIncremental

    /**
     * Relative path with forward slashes, last extension cut, slashes to dots: inputDir /out and
     * file /out/com/a/B$1.class give "com/a/B$1.class", then "com/a/B$1", then "com.a.B$1".
     */
    internal fun fetchClassName(file: File, inputDir: File): String {
        return file.relativeTo(inputDir).invariantSeparatorsPath.substringBeforeLast(".").replace('/', '.')
    }

    /**
     * Walks the whole tree and returns a new Cache holding only what this directory yields; a path
     * that is not a directory gives an empty Cache.
     */
    internal fun scanAnnotationInDir(inputDir: String): Cache {
        val infoCache = Cache()
        val dir = File(inputDir)
        if (dir.isDirectory) {
            Files.walkFileTree(dir.toPath(), object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    file.toFile().run {
                        val filePath = absolutePath
                        if (!isDirectory) {
                            val inputStream = inputStream()
                            inputStream.use {
                                if (isValidClassPath(filePath, File.separator)) {
                                    // Strips the "<inputDir><sep>" prefix, cuts at the last
                                    // ".class" and turns separators into dots, so
                                    // <inputDir>/com/a/B.class becomes com.a.B.
                                    val className = filePath.replace("$inputDir${File.separator}", "")
                                            .run { substring(0, lastIndexOf(".class")) }
                                            .replace(File.separator, ".")
                                    parseAnnotationInDir(className, "$inputDir${File.separator}", inputStream, infoCache)
                                }
                            }
                        }
                    }
                    return super.visitFile(file, attrs)
                }
            })
        }
        return infoCache
    }

    /**
     * Returns a new Cache built from every entry of the jar; use closes each entry stream after
     * its parse and the ZipFile after the loop.
     */
    internal fun scanAnnotationInJar(jarFilePath: String): Cache {
        println("scanAnnotationInJar:$jarFilePath")
        val jarFile = ZipFile(jarFilePath)
        val infoCache = Cache()
        jarFile.use {
            jarFile.entries().asSequence().forEach { jarEntry ->
                val inputStream = jarFile.getInputStream(jarEntry)
                val entryName = jarEntry.name
                inputStream.use {
                    if (isValidClassPath(entryName, "/")) {
                        // Entry names use "/" on every platform, so "com/a/B.class" becomes
                        // "com.a.B".
                        val className = entryName.replace("$jarFilePath/", "")
                                .replace(".class", "")
                                .replace("/", ".")
                        parseAnnotationInJar(className, jarFilePath, inputStream, infoCache)
                    }
                }
            }
        }
        return infoCache
    }

    internal fun parseAnnotationInDir(className: String, inputDir: String, inputStream: InputStream, incrCache: Cache) {
        parseAnnotation(className, inputDir, false, inputStream, incrCache)
    }

    private fun parseAnnotationInJar(className: String, jarFile: String, inputStream: InputStream, incrCache: Cache) {
        parseAnnotation(className, jarFile, true, inputStream, incrCache)
    }

    /**
     * A SchemeManager found in a jar is not parsed; only the jar path is recorded, and
     * generateSchemeRuntime later marks that jar for rewriting. Every other class, and
     * SchemeManager in a directory, goes through AnnotationScanVisitor.
     */
    private fun parseAnnotation(className: String, classPath: String, isJarFile: Boolean, inputStream: InputStream, incrCache: Cache) {
        if (className == SCHEME_MANAGER_CLASS_NAME && isJarFile) {//在jar包中找到了SchemeManager类
            println("meets SchemeManager in Jar : $classPath")
            incrCache.schemeManager.addClassPath(classPath)
        } else {
            val cr = ClassReader(inputStream)
            val cv = AnnotationScanVisitor(this, className, isJarFile, classPath, incrCache, Opcodes.ASM5)
            // SKIP_CODE and SKIP_FRAMES leave out method bodies, so only class, field and method
            // headers with their annotations reach the visitor.
            cr.accept(cv, ClassReader.SKIP_CODE or ClassReader.SKIP_FRAMES)
        }
    }


    /**
     * Throws when the class is not a subtype of activityCtClass.
     */
    private fun checkSubTypeOfActivity(className: String) {
        val ctClass = classPool.getOrNull(className)
        if (!ctClass.subtypeOf(activityCtClass)) {
            throw RuntimeException("$className must extends from Activity!!! ")
        }
    }

    /**
     * A point with no implClassName had no matching provider and is left untouched.
     */
    private fun injectAt(injectPoint: InjectPoint) {
        if (injectPoint.implClassName.isBlank()) {
            return
        }
        // A singleton point gets an <impl>_Factory class; otherwise factoryCtClass is reset to
        // null, so writeClassFileInDir writes no factory for it.
        if (injectPoint.isSingleton) {
            injectPoint.factoryCtClass = generateFactoryClass(injectPoint.implClassName)
        } else {
            injectPoint.factoryCtClass = null
        }
        val injectTypeCtClass = classPool.getCtClass(injectPoint.className)
        injectTypeCtClass.run {
            // Javassist freezes a class once it has been written out; defrost is needed before its
            // method can be changed again.
            if (isFrozen) {
                defrost()
            }
            val injectCtMethod = getMethod(injectPoint.methodName, injectPoint.methodSignature)
            println("-----${if (injectCtMethod != null) "has" else "has not"} found inject method, name:${injectPoint.methodName}," +
                    " signature:${injectPoint.methodSignature}")
            // With implClassName com.a.CarImpl the inserted code is "return
            // com.a.CarImpl_Factory.get();" for a singleton, else "return new com.a.CarImpl();".
            val injectCode = if (injectPoint.isSingleton) {
                "return ${injectPoint.implClassName}${FACTORY_CLASS_SUFFIX}.get();"
            } else {
                "return new ${injectPoint.implClassName}();"
            }
            // The modified declaring class is kept on the point so writeClassFileInDir writes it
            // out.
            injectPoint.injectCtClass = replaceReturn(this, injectCtMethod, injectCode)
            injectPoint.apply {
                // A point from a directory registers its factory and its modified class under that
                // class path; a point from a jar registers the modified class under the jar path,
                // so that jar is rewritten.
                if (classPath.isNotBlank()) {
                    container.addTarget(injectPoint.classPath, injectPoint.factoryCtClass)
                    container.addTarget(injectPoint.classPath, injectPoint.injectCtClass)
                }
                if (jarPath.isNotBlank()) {
                    container.addTarget(jarPath, injectPoint.injectCtClass)
                }
            }
        }
    }

    /**
     * Builds <className>_Factory, a lazy holder whose static get creates one instance on the first
     * call and returns it afterwards; synchronized stops concurrent first calls from making two. A
     * class of that name already in the pool is defrosted, then makeClass builds a fresh
     * definition under the same name.
     */
    private fun generateFactoryClass(className: String): CtClass {
        val factoryClassName = className + FACTORY_CLASS_SUFFIX
        val preCreated = classPool.getOrNull(factoryClassName)
        if (preCreated != null) {
            if (preCreated.isFrozen) {
                preCreated.defrost()
            }
        }
        val factoryCtClass = classPool.makeClass(factoryClassName)
        factoryCtClass.classFile.majorVersion = Opcodes.V1_7 //force jdk 1.7
        // add field, private static Car sInstance;
        val instanceCtField = CtField.make("private static $className sInstance;", factoryCtClass)
        factoryCtClass.addField(instanceCtField)

        // add method, public static synchronized Car get() {}
        val getMethodBody = StringBuilder()
                .append("public static synchronized $className get() {\n")
                .append("if(sInstance == null) {\n")
                .append("sInstance = new $className();\n")
                .append("}\n")
                .append("return sInstance;\n")
                .append("}")
                .toString()
        val getCtMethod = CtNewMethod.make(getMethodBody, factoryCtClass)
        factoryCtClass.addMethod(getCtMethod)
        return factoryCtClass
    }

    //插入字节码
    private fun replaceReturn(ctClass: CtClass, ctMethod: CtMethod, insertCode: String): CtClass {
        val methodInfo: MethodInfo = ctMethod.methodInfo
        val codeAttribute: CodeAttribute = methodInfo.codeAttribute
        val iterator: CodeIterator = codeAttribute.iterator()
        var isFound = false
        while (iterator.hasNext()) {
            val index: Int = iterator.next()
            val op: Int = iterator.byteAt(index)
            if ((op in arrayOf(Opcode.ARETURN, Opcode.DRETURN, Opcode.FRETURN, Opcode.IRETURN, Opcode.ATHROW, Opcode.LRETURN))) {
                val line: Int = methodInfo.getLineNumber(index)
                ctMethod.insertAt(line, true, insertCode)
                isFound = true
                break
            }
        }
        if (!isFound) {
            throw RuntimeException("${ctClass.name}.${ctMethod.name} found nothing was inserted")
        }
        return ctClass
    }

    //过滤非class文件及R类
    internal fun isValidClassPath(classPath: String, sep: String): Boolean {
        return classPath.endsWith(".class") && !classPath.endsWith("${sep}R.class") && !classPath.contains("${sep}R$")
    }


    /**
     * Requires scanRouteNodes first. The four steps store routeMapCtClass,
     * injectorDispatcherCtClass and schemeManagerCtClass in cache, and writeClassFileInDir
     * dereferences them with !!, so finishInject must stay after them.
     */
    fun inject() {
        println("start inject :$cache")
        // Without a class directory the generated classes have nowhere to be written; incremental
        // builds are switched off before failing.
        if (cache.classPathInDir.isBlank()) {
            ConfigUtils.forbidIncremental()
            throw RuntimeException("class path not found")
        }
        try {
            generateRouteMap()
            generateInjectorDispatcher()
            injectDependency()
            generateSchemeRuntime()
        } catch (e: CannotCompileException) {
            ConfigUtils.forbidIncremental()
            println("because of CannotCompileException, pigeon has disabled Incremental build , try again !")
            throw e
        }
        println("container:$container")
        finishInject()
        // Incremental builds are allowed again only after a run that completed.
        ConfigUtils.enableIncremental()
        println("end inject")
    }

    /**
     * Fills SchemeManager.init by appending one call per interceptor, sorted by
     * InterceptorIndexComparator, then one per dispatcher; index 0 with com.a.Log gives
     * mInterceptorChain.addInterceptorAtIndex(0, new com.a.Log());. Throws when SchemeManager
     * cannot be found on the pool.
     */
    private fun generateSchemeRuntime() {
        val ctClass = classPool.getOrNull(SCHEME_MANAGER_CLASS_NAME)
        ctClass?.run {
            if (isFrozen) {
                defrost()
            }
            val schemeManagerInitMethod = getDeclaredMethod("init")
            val schemeManager = cache.schemeManager
            val sortedInterceptors = schemeManager.interceptors.sortedWith(InterceptorIndexComparator)
            for (interceptor in sortedInterceptors) {
                schemeManagerInitMethod.insertAfter("mInterceptorChain.addInterceptorAtIndex(" + interceptor.index + ", new " + interceptor.className + "()" + ");")
            }
            for (dispatcher in schemeManager.dispatchers) {
                schemeManagerInitMethod.insertAfter("addDispatcher(\"" + dispatcher.path + "\", new " + dispatcher.className + "()" + ");")
            }
            schemeManager.schemeManagerCtClass = ctClass
            // Each jar that parseAnnotation recorded as holding SchemeManager is marked for
            // rewriting, so its old copy is left out and the modified class comes from
            // writeClassFileInDir.
            schemeManager.classPaths.forEach {
                println(" container.addTarget($it, $ctClass)")
                container.addTarget(it, ctClass)
            }
        } ?: throw RuntimeException("cannot find scheme manager")
    }

    /**
     * Runs injectAt on every point in cache after the merge, old ones included.
     */
    private fun injectDependency() {
        cache.injectPoints.forEach { injectAt(it) }
    }

    private fun finishInject() {
        if (isIncremental()) {
            finishIncrementalInject()
        } else {
            finishNonIncrementalInject()
        }
    }

    /**
     * Generated classes are written to cache.classPathInDir before any copy is submitted; then
     * every directory is copied and every jar copied or rewritten on a pool. get waits for each
     * task and rethrows its failure as ExecutionException before the pool is shut down.
     */
    private fun finishNonIncrementalInject() {
        println("outputForNonIncremental")
        writeClassFileInDir()
        val outputProvider = transformInvocation.outputProvider
        val inputs = transformInvocation.inputs
        val executors = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
        val futures = ArrayList<Future<*>>()
        inputs.forEach { transformInput ->
            transformInput.directoryInputs.forEach { dir ->
                val dest = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                futures.add(executors.submit(DirectoryCopyTask(dir, dest)))
            }
            transformInput.jarInputs.forEach { jar ->
                val dest = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                copyOrProcessJar(jar, dest, futures, executors)
            }
        }
        futures.forEach { it.get() }
        executors.shutdown()
    }

    private fun copyOrProcessJar(jar: JarInput, dest: File, futures: ArrayList<Future<*>>, executors: ExecutorService) {
        val jarPath = jar.file.absolutePath
        val targets = container.getInjectTargets(jarPath)
        // A jar with no inject targets is copied unchanged. Otherwise it is rewritten without the
        // entries of its targets: writeClassFileInDir puts those classes, SchemeManager included,
        // in the directory output. On an incremental build an unchanged jar keeps that output.
        if (targets == null) {
            futures.add(executors.submit(JarCopyTask(jar, dest)))
        } else {
            futures.add(executors.submit(JarProcessTask(jar, dest, targets)))
        }
    }

    private fun finishIncrementalInject() {
        println("outputForIncremental")
        writeClassFileInDir()
        val outputProvider = transformInvocation.outputProvider
        val inputs = transformInvocation.inputs
        val executors = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
        val futures = ArrayList<Future<*>>()
        inputs.forEach { transformInput ->
            transformInput.directoryInputs.forEach { dir ->
                val dest = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                println("dest dir path " + dest.absolutePath)
                dir.changedFiles.forEach(ChangedFileWriter(dir, dest)) //修改过的class文件需要拷贝
                // The directory is not copied whole on an incremental build, so the generated
                // classes are also written straight into its output.
                writeClassFileInDir(dest.absolutePath)
            }

            transformInput.jarInputs.forEach { jar ->
                val dest = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                println("dest jar path " + dest.absolutePath)
                println("dest input file path " + jar.file.absolutePath)
                // Directories above are handled on this thread, jars on the pool: ADDED and
                // CHANGED are copied or rewritten, REMOVED deletes its output, and NOTCHANGED
                // keeps the previous output.
                when (jar.status) {
                    Status.ADDED -> copyOrProcessJar(jar, dest, futures, executors)
                    Status.CHANGED -> copyOrProcessJar(jar, dest, futures, executors)
                    Status.REMOVED -> futures.add(executors.submit(DeletedJarTask(dest)))
                    else -> Unit
                }
            }
        }
        futures.forEach { it.get() }
        executors.shutdown()
    }

    //把生成或修改过的类写到destPath目录
    private fun writeClassFileInDir(destPath: String) {
        if (destPath.isBlank()) {
            throw RuntimeException("cache.classPath must not be blank")
        }
        cache.routeMapCtClass!!.writeFile(destPath)
        cache.routeNodes.forEach {
            if (it.isValid && it.params.isNotEmpty()) {
                it.injectorCtClass?.writeFile(destPath)
            }
        }
        cache.injectorDispatcherCtClass!!.writeFile(destPath)
        cache.injectPoints.forEach {
            it.factoryCtClass?.writeFile(destPath)
            it.injectCtClass?.writeFile(destPath)
        }
        cache.schemeManager.schemeManagerCtClass!!.writeFile(destPath)
    }

    private fun writeClassFileInDir() {
        writeClassFileInDir(cache.classPathInDir)
    }

    /**
     * Builds InjectorDispatcher.inject(Object): the object must be an Activity, and the hashCode
     * of its class name picks the case that calls <Name>_Injector.inject. Kotlin's String.hashCode
     * equals Java's, so the value computed here matches the one at run time; other activities fall
     * to default and nothing is done.
     */
    private fun generateInjectorDispatcher() {
        val preCreated = classPool.getOrNull(INJECTOR_DISPATCHER_CLASS_NAME)
        if (preCreated != null) {
            if (preCreated.isFrozen) {
                preCreated.defrost()
            }
        }
        val targetCtClass = classPool.makeClass(INJECTOR_DISPATCHER_CLASS_NAME)
        targetCtClass.classFile.majorVersion = Opcodes.V1_7 //force jdk 1.7
        val injectMethodBody = StringBuilder("public static void inject(java.lang.Object obj) {\n")
                .append("android.app.Activity activity = (android.app.Activity) obj;\n")
                .append("java.lang.String activityClass = activity.getClass().getName();\n")
                .append("switch(activityClass.hashCode()) {\n")
        cache.routeNodes.forEach {
            if (it.isValid && it.params.isNotEmpty()) {
                val className = it.className
                // E.g. com.a.Detail with params gives "case <its hash>:
                // com.a.Detail_Injector.inject(activity); break;".
                injectMethodBody.append("case ${className.hashCode()}:\n")
                val injectorClassName = className + INJECTOR_CLASS_SUFFIX
                injectMethodBody.append("$injectorClassName.inject(activity);\n")
                injectMethodBody.append("break;\n")
            }
        }
        injectMethodBody.append("default:\n")
                .append("break;\n")
                .append("}\n}")
        val injectCtMethod = CtNewMethod.make(injectMethodBody.toString(), targetCtClass)
        targetCtClass.addMethod(injectCtMethod)
        cache.injectorDispatcherCtClass = targetCtClass
        container.addTarget(cache.classPathInDir, targetCtClass)
        println("finished generate InjectorDispatcher")
    }

    /**
     * Builds <Activity>_Injector, whose static inject copies Intent extras into the activity's
     * fields, one assignment per param; nodes that are not valid or have no params get no class.
     */
    internal fun generateInjector(routeNode: RouteNode) {
        val routeNodeParams = routeNode.params
        if (routeNode.isValid && routeNodeParams.isNotEmpty()) {
            val className = routeNode.className
            val targetClsName = className + INJECTOR_CLASS_SUFFIX
            val preCreated = classPool.getOrNull(targetClsName)
            if (preCreated != null) {
                if (preCreated.isFrozen) {
                    preCreated.defrost()
                }
            }
            val targetCtClass = classPool.makeClass(targetClsName)
            targetCtClass.classFile.majorVersion = Opcodes.V1_7 //force jdk 1.7
            // getExtras() returns null when the Intent carries no extras; the fields are left alone then.
            val injectMethodBody = StringBuilder("public static void inject(android.app.Activity activity) {\n")
                    .append("$className targetActivity = (${className}) activity;\n")
                    .append("android.os.Bundle extras = activity.getIntent().getExtras();\n")
                    .append("if (extras == null) return;\n")
            routeNodeParams.forEach {
                // The field type is a JVM descriptor, e.g. "I" or "Ljava/lang/Integer;". Both
                // forms map to getInt; a boxed type takes its valueOf, other objects a cast.
                val bundleGetMethodName = getBundleMethodNameByType(it.fieldType)
                val typeName = it.fieldType.removePrefix("L").removeSuffix(";").replace('/', '.')
                val read = "extras.$bundleGetMethodName(\"${it.key}\")"
                val value = when {
                    it.fieldType.length == 1 || bundleGetMethodName == "getString" -> read
                    bundleGetMethodName == "getParcelable" -> "($typeName) $read"
                    else -> "$typeName.valueOf($read)"
                }
                // Field id with key "id": type "I" gives targetActivity.id = extras.getInt("id");
                // "Ljava/lang/Integer;" gives java.lang.Integer.valueOf(extras.getInt("id"));
                // "Lcom/a/User;" gives (com.a.User) extras.getParcelable("id").
                injectMethodBody.append("targetActivity.${it.fieldName} = $value;\n")
            }
            injectMethodBody.append("}")
            val injectCtMethod = CtNewMethod.make(injectMethodBody.toString(), targetCtClass)
            targetCtClass.addMethod(injectCtMethod)
            routeNode.injectorCtClass = targetCtClass
            container.addTarget(routeNode.classPath, targetCtClass)
        }
    }

    /**
     * Builds RouteMap: the constructor creates the HashMap and calls init, get returns null for an
     * unknown url, and addEntry adds routes at run time. Raw types and explicit casts are used
     * because Javassist's source compiler does not handle generics.
     */
    private fun generateRouteMap() {
        val preCreated = classPool.getOrNull(ROUTE_MAP_CLASS_NAME)
        if (preCreated != null) {
            if (preCreated.isFrozen) {
                preCreated.defrost()
            }
        }
        val targetClass = classPool.makeClass(ROUTE_MAP_CLASS_NAME)
        targetClass.classFile.majorVersion = Opcodes.V1_7 //force jdk 1.7
        val ctField = CtField.make("private java.util.HashMap mRouteMap;", targetClass)
        targetClass.addField(ctField)

        //私有方法 init
        val initMethodBody = StringBuilder("private void init() {\n")
        cache.routeNodes.forEach {
            // A url shared by two route nodes keeps the class put last, in cache order; "/detail"
            // with com.a.Detail gives mRouteMap.put("/detail", com.a.Detail.class);.
            initMethodBody.append("mRouteMap.put(\"${it.url}\", ${it.className}.class);\n")
        }
        initMethodBody.append("}")
        val initCtMethod = CtNewMethod.make(initMethodBody.toString(), targetClass)
        targetClass.addMethod(initCtMethod)
        //公开的构造方法
        val constructorBody = "public RouteMap() {\n" +
                "mRouteMap = new java.util.HashMap();\n" +
                "init();\n" +
                "}"
        val constructor = CtNewConstructor.make(constructorBody, targetClass)
        targetClass.addConstructor(constructor)
        //公开的getter方法
        val getMethodBody = "public java.lang.Class get(java.lang.String url) {\n" +
                "return (java.lang.Class) mRouteMap.get(url);\n" +
                "}"
        val getCtMethod = CtNewMethod.make(getMethodBody, targetClass)
        targetClass.addMethod(getCtMethod)
        //公开的填充方法
        val addEntryMethodBody = "public void addEntry(java.lang.String url, java.lang.Class activity) {\n" +
                "mRouteMap.put(url, activity);\n" +
                "}"
        val addEntryCtMethod = CtNewMethod.make(addEntryMethodBody, targetClass)
        targetClass.addMethod(addEntryCtMethod)
        cache.routeMapCtClass = targetClass
        container.addTarget(cache.classPathInDir, targetClass)
        println("finished generate RouteMap")
    }

    /**
     * 根据fieldType返回bundle（intent）的提取方法名 getString / getParcelable
     */
    private fun getBundleMethodNameByType(fieldType: String): String {
        return when {
            fieldType == JAVA_STRING -> "getString"
            fieldType in arrayOf(JAVA_BOOL_BOXED, JAVA_BOOL_UNBOXED) -> "getBoolean"
            fieldType in arrayOf(JAVA_BYTE_BOXED, JAVA_BYTE_UNBOXED) -> "getByte"
            fieldType in arrayOf(JAVA_CHAR_BOXED, JAVA_CHAR_UNBOXED) -> "getChar"
            fieldType in arrayOf(JAVA_DOUBLE_BOXED, JAVA_DOUBLE_UNBOXED) -> "getDouble"
            fieldType in arrayOf(JAVA_FLOAT_BOXED, JAVA_FLOAT_UNBOXED) -> "getFloat"
            fieldType in arrayOf(JAVA_INT_BOXED, JAVA_INT_UNBOXED) -> "getInt"
            fieldType in arrayOf(JAVA_SHORT_BOXED, JAVA_SHORT_UNBOXED) -> "getShort"
            fieldType in arrayOf(JAVA_LONG_BOXED, JAVA_LONG_UNBOXED) -> "getLong"
            else -> {
                // all other types are read as Parcelable
                "getParcelable"
            }
        }
    }

    /**
     * The *_DESC values are annotation descriptors in the form ASM reports them, the JAVA_* values
     * are field descriptors compared with a param's fieldType, and the class-name values are
     * dotted names as used in Javassist source.
     */
    companion object {
        const val ROUTE_NODE_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/RouteNode;"
        const val AUTO_WIRED_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Autowired;"
        const val BIND_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Bind;"
        const val INJECT_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Inject;"
        const val DISPATCHER_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Dispatcher;"
        const val INTERCEPTOR_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Interceptor;"
        const val PROVIDER_ANNOTATION_DESC = "Lxyz/drameto/pigeon/annotation/Provider;"
        const val ROUTE_MAP_CLASS_NAME = "xyz.drameto.generated.RouteMap"
        const val INJECTOR_DISPATCHER_CLASS_NAME = "xyz.drameto.generated.InjectorDispatcher"
        const val SCHEME_MANAGER_CLASS_NAME = "xyz.drameto.pigeon.core.SchemeManager"

        /**
         * Appended to a class name to name the generated class: com.a.Detail gives
         * com.a.Detail_Injector, com.a.CarImpl gives com.a.CarImpl_Factory.
         */
        const val INJECTOR_CLASS_SUFFIX = "_Injector"
        const val FACTORY_CLASS_SUFFIX = "_Factory"
        const val FILE_EXTENSION_CLASS = "class"

        const val JAVA_STRING = "Ljava/lang/String;"

        const val JAVA_LONG_BOXED = "Ljava/lang/Long;"
        const val JAVA_LONG_UNBOXED = "J"
        const val JAVA_INT_BOXED = "Ljava/lang/Integer;"
        const val JAVA_INT_UNBOXED = "I"

        const val JAVA_DOUBLE_BOXED = "Ljava/lang/Double;"
        const val JAVA_DOUBLE_UNBOXED = "D"
        const val JAVA_FLOAT_BOXED = "Ljava/lang/Float;"
        const val JAVA_FLOAT_UNBOXED = "F"

        const val JAVA_SHORT_BOXED = "Ljava/lang/Short;"
        const val JAVA_SHORT_UNBOXED = "S"
        const val JAVA_CHAR_BOXED = "Ljava/lang/Character;"
        const val JAVA_CHAR_UNBOXED = "C"

        const val JAVA_BOOL_BOXED = "Ljava/lang/Boolean;"
        const val JAVA_BOOL_UNBOXED = "Z"
        const val JAVA_BYTE_BOXED = "Ljava/lang/Byte;"
        const val JAVA_BYTE_UNBOXED = "B"

        const val CLASS = "java.lang.Class"
        const val STRING = "java.lang.String"
        const val HASH_MAP = "java.util.HashMap"
        const val ACTIVITY = "android.app.Activity"
        const val OBJECT = "java.lang.Object"
    }

}
