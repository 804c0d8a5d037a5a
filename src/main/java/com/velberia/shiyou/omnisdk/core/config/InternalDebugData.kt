/*
 * Two debug switches kept as strings, both defaulting to "false".
 */
package com.velberia.shiyou.omnisdk.core.config

data class InternalDebugData(
    val debugMode: String = "false",
    val matrixDebug: String = "false"
)
