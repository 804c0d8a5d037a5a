/*
 * Stream and file helpers that throw on I/O errors, except close, which only logs.
 */
package com.velberia.shiyou.omnisdk.basic

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.InputStream

object FileUtils {

    fun close(c: Closeable?) {
        try {
            c?.close()
        } catch (e: Exception) {
            LogUtils.printStackTrace(e)
        }
    }

    // 复制后关闭输入流, 目标文件已存在时覆盖
    fun copyFile(input: InputStream, dest: File) {
        // Missing parent folders are created; if that fails, outputStream throws.
        dest.parentFile?.mkdirs()
        input.use { source -> dest.outputStream().use { source.copyTo(it) } }
    }

    /**
     * Reads as UTF-8 and throws if the file is missing.
     */
    fun readFile(file: File): String = file.readText()

    fun readFileFromAssets(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }
}
