/*
 * Gson-mapped settings for one permission entry: a group of permission names and optional dialog
 * texts for the prompt, special and permanently denied routes.
 */
package com.velberia.shiyou.omnisdk.core.permission.entity

import com.google.gson.annotations.SerializedName

/**
 * PermissionMediator reads only the three dialog fields and does not use group.
 */
data class PermissionModel(
    @SerializedName(value = "group")
    val group: List<String>  = emptyList(),
    @SerializedName(value = "applyDialog")
    val applyDialog: PermissionRationaleModel?, // 普通权限申请提示
    @SerializedName(value = "specialDialog")
    val specialDialog: PermissionRationaleModel?, // 特殊权限申请提示
    @SerializedName(value = "guideDialog")
    val guideDialog: PermissionRationaleModel? // 永久拒绝的引导申请提示
)
