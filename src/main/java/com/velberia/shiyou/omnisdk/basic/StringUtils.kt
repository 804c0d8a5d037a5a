package com.velberia.shiyou.omnisdk.basic

import java.security.MessageDigest

fun String.md5(): String? = runCatching {
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}.getOrNull()

@JvmName("md5Of") fun md5(s: String): String? = s.md5()

fun String?.toSafeInt(def: Int): Int = this?.trim()?.toIntOrNull() ?: def

@JvmName("toSafeIntOf") fun toSafeInt(s: String?, def: Int): Int = s.toSafeInt(def)

fun String?.toSafeLong(def: Long): Long = this?.trim()?.toLongOrNull() ?: def

// 无效设备标识: 空、全 0 或 '-'、已知的占位值
private val PLACEHOLDER_IDS = setOf("unknown", "null", "9774d56d682e549c", "00000000-0000-0000-0000-000000000000")

fun String.isDeviceIdIllegal(): Boolean =
    isBlank() || all { it == '0' || it == '-' } || lowercase() in PLACEHOLDER_IDS

@JvmName("isDeviceIdIllegalOf") fun isDeviceIdIllegal(id: String): Boolean = id.isDeviceIdIllegal()

// 隐藏中间部分, 只保留首尾字符: abcdef -> a****f
fun String.toSecretContent(): String =
    if (length <= 2) "*".repeat(length) else first() + "*".repeat(length - 2) + last()

// 渠道账号 uid 带有 "<渠道>__" 前缀, 如 uc__12345 -> 12345
fun String.toChannelAccountUid(): String = substringAfter("__")

// 签名: 按 key 排序后 key=value 以 & 连接取 md5, 放在 "sign" 中; includeNull 为 false 时跳过空值
fun Map<String, Any>.sign(includeNull: Boolean): Map<String, Any> {
    val content = toSortedMap().filter { includeNull || it.value.toString().isNotEmpty() }
        .entries.joinToString("&") { "${it.key}=${it.value}" }
    return this + ("sign" to (content.md5() ?: ""))
}
