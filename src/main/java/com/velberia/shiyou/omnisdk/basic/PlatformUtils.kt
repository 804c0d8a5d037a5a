/*
 * API level checks: equalQ and equalR match one release exactly (29 and 30), while the others are
 * lower bounds such as 26 for O.
 */
package com.velberia.shiyou.omnisdk.basic

import android.os.Build

object PlatformUtils {

    fun equalQ(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q

    fun equalR(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.R

    fun greaterEqualTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun is21OrHigher(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun greaterEqualQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun is26OrHigher(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
