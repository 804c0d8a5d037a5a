/*
 * Sentry helpers that map the SDK's event levels onto Sentry levels, with null or unlisted levels
 * falling back to DEBUG. They also decide whether a throwable's stack trace touches SDK code.
 */
package com.velberia.shiyou.omnisdk.plugin.sentry

import android.util.Log
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.entity.EventLevel
import io.sentry.SentryLevel

/**
 * Each keyword is matched case-insensitively against every stack frame's text, so adding an entry
 * widens what counts as SDK-related.
 */
internal val OMNI_SDK_KEYWORDS = listOf("omnisdk")

/**
 * Simple extension function to convert SDK EventLevel to Sentry Level.
 */
internal fun EventLevel?.toSentryLevel(): SentryLevel = when (this) {
    EventLevel.INFO -> SentryLevel.INFO
    EventLevel.WARNING -> SentryLevel.WARNING
    EventLevel.ERROR -> SentryLevel.ERROR
    EventLevel.FATAL -> SentryLevel.FATAL
    else -> SentryLevel.DEBUG
}

/**
 * Returns true at the first frame that contains any keyword. A null throwable or an empty stack
 * trace yields false.
 */
internal fun Throwable?.eventIsRelatedWithOmniSdk(): Boolean {
    this?.let {
        for (e in it.stackTrace) {
            val stackTraceElementString = e.toString()
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> " + "StackTraceCheck", "[ $stackTraceElementString ]")
            }
            OMNI_SDK_KEYWORDS.forEach { keyword ->
                if (stackTraceElementString.contains(keyword, ignoreCase = true)) {
                    return true
                }
            }
        }
    }
    return false
}
