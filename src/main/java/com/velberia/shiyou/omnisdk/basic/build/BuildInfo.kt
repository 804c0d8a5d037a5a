package com.velberia.shiyou.omnisdk.basic.build

// 调试模式: 由项目配置(debugMode)和本地调试文件设置
var DEBUG_MODE: Boolean = false

// InitManager 按平台追加后缀, 如 Omni_EN
var SDK_NAME: String = "Omni"

const val SDK_VERSION: String = "1.0.0"
