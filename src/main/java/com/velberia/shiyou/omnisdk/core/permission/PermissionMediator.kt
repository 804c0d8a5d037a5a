/*
 * Sorts the requested permissions into three routes (system prompt, special settings flow, and
 * direct settings page for permanently denied ones), merges each route's dialog texts into one
 * rationale, and hands the result to a PermissionBuilder. Keys found in allSpecialPermissions go
 * to the special route whichever map they come from. Other keys go to the prompt set if they come
 * from applyPermissions, or to the forever set if they come from foreverPermissions. Background
 * location and notifications are then moved back to the prompt set depending on the OS level and
 * the app's targetSdkVersion.
 */
package com.velberia.shiyou.omnisdk.core.permission

import android.Manifest
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.PlatformUtils
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionModel
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionRationaleModel
import com.velberia.shiyou.omnisdk.core.permission.request.PermissionBuilder

/**
 * Keeps no state between calls beyond the activity, which is passed to every builder it creates.
 */
class PermissionMediator(val activity: FragmentActivity) {

    private val tag = "PermissionMediator"

    /**
     * 申请权限
     */
    fun permissions(
        showDialog: Boolean,
        applyPermissions: Map<String, PermissionModel>,
        foreverPermissions: Map<String, PermissionModel>
    ): PermissionBuilder {
        // 弹窗申请的权限（直接用系统弹窗）
        val permissionsApply = mutableSetOf<String>()
        // 需要跳转设置页申请的权限 （先调用系统弹窗提示，再用用户确认后进入设置页面）
        val permissionsSpecial = mutableSetOf<String>()
        // 永久拒绝需要跳转设置页的权限（直接进入设置页面）
        val permissionsForever = mutableSetOf<String>()
        // Uses the app's declared target level, not the device level, for both reroute checks
        // below.
        val targetSdkVersion = activity.applicationInfo.targetSdkVersion
        // 分成系统弹窗和特殊权限两组
        for (entry in applyPermissions) {
            // A non-special key present in both maps ends up in both permissionsApply and
            // permissionsForever, while a special key appears once because the target is a set.
            if (allSpecialPermissions.contains(entry.key)) {
                permissionsSpecial.add(entry.key)
            } else {
                permissionsApply.add(entry.key)
            }
        }
        for (entry in foreverPermissions) {
            if (allSpecialPermissions.contains(entry.key)) {
                permissionsSpecial.add(entry.key)
            } else {
                permissionsForever.add(entry.key)
            }
        }
        // 此处处理后台定位权限
        if (permissionsSpecial.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
            (
                    PlatformUtils.equalQ() // android 10 直接通过系统弹窗申请权限
                            || (PlatformUtils.equalR() && targetSdkVersion < Build.VERSION_CODES.R) // android 11 targetSdk小于30时也通过系统弹窗申请权限
                    )
        ) {
            // 转换后台权限的申请流程
            permissionsSpecial.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // Dialog lookup for the prompt set reads only applyPermissions, so a
            // background-location entry that came only from foreverPermissions contributes no
            // applyDialog text.
            permissionsApply.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        // 此处处理通知权限
        if (permissionsSpecial.contains(Manifest.permission.POST_NOTIFICATIONS) &&
            PlatformUtils.greaterEqualTiramisu() && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU // android 13 及以上且 targetSdkVersion 不小于33 时通过系统弹窗申请权限
        ){
            // 转换通知权限的申请流程
            permissionsSpecial.remove(Manifest.permission.POST_NOTIFICATIONS)
            permissionsApply.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // 权限申请弹窗
        val applyDialog = mutableSetOf<PermissionRationaleModel>()
        // 权限申请弹窗 （特殊权限弹窗）
        val specialDialog = mutableSetOf<PermissionRationaleModel>()
        // 引导弹窗（只针对永久拒绝的权限）
        val guideDialog = mutableSetOf<PermissionRationaleModel>()
        permissionsApply.forEach {
            applyPermissions[it]?.applyDialog?.let { model ->
                applyDialog.add(model)
            }
        }
        // Both maps are checked here, so each source's specialDialog is collected, and equal
        // models collapse through data-class equality in the set.
        permissionsSpecial.forEach {
            applyPermissions[it]?.specialDialog?.let { apply ->
                specialDialog.add(apply)
            }
            foreverPermissions[it]?.specialDialog?.let { forever ->
                specialDialog.add(forever)
            }
        }
        permissionsForever.forEach {
            foreverPermissions[it]?.guideDialog?.let { model ->
                guideDialog.add(model)
            }
        }

        // Title, ok and cancel come from the first model in insertion order, while rationales are
        // deduplicated and joined by newlines; for example, rationales "A", "B", "A" give "A\nB".
        val applyRationale = if (showDialog && applyDialog.isNotEmpty()) {
            PermissionRationaleModel(
                applyDialog.first().title,
                rationale = applyDialog.map { model -> model.rationale }.distinct().joinToString("\n"),
                applyDialog.first().ok, applyDialog.first().cancel
            )
        } else {
            null
        }
        // Unlike the other two, this rationale ignores showDialog and is built whenever any
        // special text was collected.
        val specialRationale = if (specialDialog.isNotEmpty()) {
            PermissionRationaleModel(
                specialDialog.first().title,
                rationale = specialDialog.map { model -> model.rationale }.distinct().joinToString("\n"),
                specialDialog.first().ok, specialDialog.first().cancel
            )
        } else {
            null
        }
        val guideRationale = if (showDialog && guideDialog.isNotEmpty() ) {
            PermissionRationaleModel(
                guideDialog.first().title,
                rationale = guideDialog.map { model -> model.rationale }.distinct().joinToString("\n"),
                guideDialog.first().ok, guideDialog.first().cancel
            )
        } else {
            null
        }
        LogUtils.d(tag, "apply=$permissionsApply")
        LogUtils.d(tag, "special=$permissionsSpecial")
        LogUtils.d(tag, "forever=$permissionsForever")
        // Empty sets are still passed on, and a rationale is null where no text was found or where
        // showDialog was false.
        return PermissionBuilder(
            activity,
            permissionsApply,
            permissionsSpecial,
            permissionsForever,
            applyRationale,
            specialRationale,
            guideRationale
        )
    }


}
