package com.velberia.shiyou.omnisdk.core.entity

/**
 * The backend region a build belongs to (config key "support"); OMNI_CN and XG are China.
 */
enum class SupportPlatform { OMNI_CN, OMNI_EN, SG, XG }
