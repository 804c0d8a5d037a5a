/*
 * Plain data for a game role, all text fields defaulting to empty, passed to IDataMonitor.
 */
package com.velberia.shiyou.omnisdk.core.entity

data class RoleInfo(
    var roleId: String = "",
    var roleName: String = "",
    var roleLevel: String = "",
    var zoneId: String = "",
    var zoneName: String = "",
    var roleCreateTime: String = "",
)
