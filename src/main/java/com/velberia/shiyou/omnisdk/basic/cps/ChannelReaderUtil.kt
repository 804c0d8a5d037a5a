/*
 * Scans the installed APK's zip entries for a channel marker.
 */
package com.velberia.shiyou.omnisdk.basic.cps

import android.content.Context
import java.util.zip.ZipFile

/**
 * 读取打包时写入 APK 的渠道标记: META-INF/omnichannel_<渠道名>; 没有标记时返回 null
 */
object ChannelReaderUtil {

    private const val MARKER = "META-INF/omnichannel_"

    fun getChannel(context: Context): String? = runCatching {
        // Only the first marker counts; a failure reading the APK or a blank suffix gives null.
        ZipFile(context.applicationInfo.sourceDir).use { zip ->
            zip.entries().asSequence().map { it.name }.firstOrNull { it.startsWith(MARKER) }?.removePrefix(MARKER)
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
