package xyz.drameto.pigeon

/**
 *
 * 承载provider类信息的数据类
 */
data class Provider(
        // class文件的包名+类名
        var className: String = "",
        // 该class文件是否在jar包中
        var inJar: Boolean = false,
        // 该文件在磁盘中的路径
        var classPath: String = "")
