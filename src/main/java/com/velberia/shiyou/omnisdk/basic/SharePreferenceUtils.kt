/*
 * Every accessor opens the preferences file by name in private mode, using the given context or
 * the global one, and writes with apply. The extension accessors at the end fix the keys for the
 * device id, Android id and country code list in the default file.
 */
package com.velberia.shiyou.omnisdk.basic

import android.content.Context
import android.content.SharedPreferences

// SharedPreferences 读写; context 为空时使用 ApplicationContextProvider.autoContext
object SharePreferenceUtils {

    private const val FILE_NAME = "omni_sdk_preferences"

    private fun sp(context: Context?, fileName: String): SharedPreferences =
        (context ?: ApplicationContextProvider.autoContext!!).getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun getString(key: String, def: String = "", context: Context? = null, fileName: String = FILE_NAME): String =
        sp(context, fileName).getString(key, def) ?: def

    fun putString(key: String, value: String, context: Context? = null, fileName: String = FILE_NAME) =
        sp(context, fileName).edit().putString(key, value).apply()

    fun getInt(key: String, def: Int, context: Context? = null, fileName: String = FILE_NAME): Int =
        sp(context, fileName).getInt(key, def)

    fun putInt(key: String, value: Int, context: Context? = null, fileName: String = FILE_NAME) =
        sp(context, fileName).edit().putInt(key, value).apply()

    fun getBoolean(key: String, def: Boolean, context: Context? = null, fileName: String = FILE_NAME): Boolean =
        sp(context, fileName).getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean, context: Context? = null, fileName: String = FILE_NAME) =
        sp(context, fileName).edit().putBoolean(key, value).apply()

    /**
     * def is returned as given when the key is missing.
     */
    fun getStringSet(key: String, def: Set<String?>, context: Context? = null, fileName: String = FILE_NAME): Set<String?>? =
        sp(context, fileName).getStringSet(key, def)

    fun putStringSet(key: String, value: Set<String?>, context: Context? = null, fileName: String = FILE_NAME) =
        sp(context, fileName).edit().putStringSet(key, value).apply()
}

private const val KEY_DEVICE_ID = "device_id"
private const val KEY_ANDROID_ID = "android_id"
private const val KEY_COUNTRY_CODE_LIST = "country_code_list"

/**
 * Without the JvmName, this getter and getDeviceId below would both compile to
 * getDeviceId(SharePreferenceUtils).
 */
@get:JvmName("deviceIdValue")
val SharePreferenceUtils.deviceId: String get() = getDeviceId()

@get:JvmName("androidIdValue")
val SharePreferenceUtils.androidId: String get() = getAndroidId()

/**
 * Gives "" when no id is stored.
 */
fun SharePreferenceUtils.getDeviceId(): String = getString(KEY_DEVICE_ID)

fun SharePreferenceUtils.setDeviceId(id: String) = putString(KEY_DEVICE_ID, id)

fun SharePreferenceUtils.getAndroidId(): String = getString(KEY_ANDROID_ID)

fun SharePreferenceUtils.setAndroidId(id: String) = putString(KEY_ANDROID_ID, id)

fun SharePreferenceUtils.setCountryCodeList(json: String) = putString(KEY_COUNTRY_CODE_LIST, json)
