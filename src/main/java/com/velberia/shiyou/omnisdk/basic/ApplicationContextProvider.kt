package com.velberia.shiyou.omnisdk.basic

import android.content.Context

// 全局应用上下文, 由应用启动时设置; 未传入 context 的工具方法使用它
object ApplicationContextProvider {
    var autoContext: Context? = null
}
