package com.velberia.shiyou.omnisdk.core.entity

/**
 * The backend's data switch: bugly 0 means on; sentry enable 1 means on with its dsn.
 */
class DataEventSwitch {
    var bugly: Int = 0
    var sentry: SentryConfig? = null
}

class SentryConfig {
    var enable: Int = 0
    var dsn: String = ""
}
