/*
 * Converts between objects, JSON text and maps with one shared Gson; parse failures are logged and
 * become null.
 */
package com.velberia.shiyou.omnisdk.basic

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.File

// 整数在 Map/Any 中保持 Long, 不变成 Double
@PublishedApi
internal val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

fun Any?.toJson(): String = gson.toJson(this)

@JvmName("toJsonOf") fun toJson(any: Any?): String = any.toJson()

// JSON 对象字符串转 Map, 无法解析时返回 null
fun String?.toMap(): Map<String, Any>? = runCatching {
    // runCatching is inline, so return null leaves toMap itself: null input gives null without
    // parsing or logging.
    gson.fromJson<Map<String, Any>>(this ?: return null, object : TypeToken<Map<String, Any>>() {}.type)
}.onFailure { LogUtils.printStackTrace(it) }.getOrNull()

/**
 * Null and strings are parsed directly; other objects are serialized first, so a data class
 * becomes a map of its fields.
 */
fun Any?.toMap(): Map<String, Any>? = if (this is String?) this.toMap() else toJson().toMap()

// 解析失败返回 null
inline fun <reified T> String.fromJson(): T? = runCatching {
    gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
}.onFailure { LogUtils.printStackTrace(it) }.getOrNull()

/**
 * Only parse errors give null; reading the file can still throw.
 */
inline fun <reified T> File.fromJson(): T? = readText().fromJson<T>()
