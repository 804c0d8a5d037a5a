/*
 * Builds a device id from the Android id and the model, without storing it.
 */
package com.velberia.shiyou.omnisdk.basic

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

object DeviceUtils {

    val phoneModel: String get() = Build.MODEL ?: ""

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    // 本地设备标识: 由 android id 和机型生成的固定 UUID; android id 无效时随机生成
    fun getDeviceId(context: Context): String {
        val androidId = getAndroidId(context)
        if (androidId.isDeviceIdIllegal()) return UUID.randomUUID().toString()
        // Name-based UUIDs are deterministic, so the same Android id and model always give the
        // same id; the random branch returns a new value on each call.
        return UUID.nameUUIDFromBytes((androidId + phoneModel).toByteArray()).toString()
    }
}
