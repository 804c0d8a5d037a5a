/*
 * Gson-mapped text for one dialog; PermissionMediator merges several of these, taking the title
 * and buttons from the first and joining the rationales.
 */
package com.velberia.shiyou.omnisdk.core.permission.entity

import com.google.gson.annotations.SerializedName

data class PermissionRationaleModel(
    @SerializedName(value = "title")
    val title: String, // 弹窗的标题
    @SerializedName(value = "rationale")
    val rationale: String, // 弹窗的描述
    @SerializedName(value = "ok")
    val ok: String, // 申请权限
    @SerializedName(value = "cancel")
    val cancel: String // 取消
)
