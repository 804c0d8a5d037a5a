package com.velberia.shiyou.omnisdk.basic

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {

    // 毫秒时间戳转 UTC 时间字符串, 如 Mon, 17 Oct 1970 10:47:11 UTC (Cookie Expires 格式)
    fun timeToUTC(time: Long): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'UTC'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(time))
}
