/*
 * Reads this app's package info; a null versionName becomes empty, and PackageInfoCompat yields
 * the version code as a Long.
 */
package com.velberia.shiyou.omnisdk.basic

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object AppUtils {

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getAppVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
}
