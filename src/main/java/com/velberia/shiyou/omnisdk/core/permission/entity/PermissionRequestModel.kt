/*
 * Gson-mapped top-level request with a dialog flag, a limit after permanent denial where -1 means
 * none, and the permission entries.
 */
package com.velberia.shiyou.omnisdk.core.permission.entity

import com.google.gson.annotations.SerializedName

data class PermissionRequestModel(
    @SerializedName(value = "showDialog")
    val showDialog: Boolean = false, // 是否要弹窗进行权限申请
    @SerializedName(value = "timeLimit")
    val timeLimit: Int = -1, // 已被永久拒绝后限制申请的时长； -1 表示不做限制
    @SerializedName(value = "permissions")
    val permissions: List<PermissionModel> = emptyList(), // 申请的权限
)
