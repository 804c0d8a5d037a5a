package com.velberia.shiyou.omnisdk.project.entity

/**
 * 网页屏幕方向，value 为网页参数 screenOrientation 的取值
 */
enum class OrientationType(val value: Int) {
    FULL_SENSOR(0),
    LANDSCAPE(1),
    PORTRAIT(2),
    SENSOR_LANDSCAPE(3),
    SENSOR_PORTRAIT(4)
}

/**
 * 网页工具栏位置，网页参数 toolbarLocation 传其序号
 */
enum class ToolbarLocation {
    NONE,
    TOP,
    BOTTOM
}
