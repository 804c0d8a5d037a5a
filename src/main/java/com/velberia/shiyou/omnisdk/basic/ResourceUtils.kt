/*
 * Every lookup goes through getIdentifier in the context's own package, where 0 means not found.
 * The value getters turn 0 into an empty result instead of throwing. The top-level forms with
 * JvmName let Java call the same lookups with the name as an argument.
 */
package com.velberia.shiyou.omnisdk.basic

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

// 按名称查找资源; 资源不存在时 id 为 0, 取值方法返回空值

private fun String.resId(context: Context, type: String): Int =
    context.resources.getIdentifier(this, type, context.packageName)

fun String.getLayoutId(context: Context): Int = resId(context, "layout")

fun String.getId(context: Context): Int = resId(context, "id")

fun String.getStringId(context: Context): Int = resId(context, "string")

fun String.getDrawableId(context: Context): Int = resId(context, "drawable")

fun String.getStyleId(context: Context): Int = resId(context, "style")

fun String.getColorId(context: Context): Int = resId(context, "color")

fun String.getDimenId(context: Context): Int = resId(context, "dimen")

/**
 * A missing name gives ""; for example, "omni_title" with no such string resource returns an empty
 * string.
 */
fun String.getString(context: Context): String =
    getStringId(context).let { if (it == 0) "" else context.getString(it) }

fun String.getDrawable(context: Context): Drawable? =
    getDrawableId(context).let { if (it == 0) null else ContextCompat.getDrawable(context, it) }

/**
 * A missing color gives 0, the same value as a transparent color, so the two cannot be told apart.
 */
fun String.getColor(context: Context): Int =
    getColorId(context).let { if (it == 0) 0 else ContextCompat.getColor(context, it) }

/**
 * getDimension returns pixels; for example, 16dp at density 2.0 gives 32f.
 */
fun String.getDimen(context: Context): Float =
    getDimenId(context).let { if (it == 0) 0f else context.resources.getDimension(it) }

@JvmName("layoutIdOf") fun getLayoutId(name: String, context: Context): Int = name.getLayoutId(context)

@JvmName("idOf") fun getId(name: String, context: Context): Int = name.getId(context)

@JvmName("stringOf") fun getString(name: String, context: Context): String = name.getString(context)

@JvmName("drawableIdOf") fun getDrawableId(name: String, context: Context): Int = name.getDrawableId(context)

@JvmName("drawableOf") fun getDrawable(name: String, context: Context): Drawable? = name.getDrawable(context)

@JvmName("dimenOf") fun getDimen(name: String, context: Context): Float = name.getDimen(context)

/**
 * Looks up the integer resource type; there is no extension form for it.
 */
fun getInt(name: String, context: Context): Int =
    name.resId(context, "integer").let { if (it == 0) 0 else context.resources.getInteger(it) }

// 错误信息字符串资源名为 "<prefix>_<code>", 如 omni_state_pay_code_200013
fun getErrorString(code: Int, prefix: String): String =
    ApplicationContextProvider.autoContext?.let { "${prefix}_$code".getString(it) } ?: ""

// 驼峰转下划线: OmniLoginEntryFragment -> omni_login_entry_fragment
fun camelToUnderscore(s: String?): String =
    s.orEmpty().replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase()

/**
 * Null becomes empty text; legacy mode separates block elements with blank lines.
 */
fun String?.html(): Spanned? = HtmlCompat.fromHtml(this.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Returns 0 when neither type has the name; a navigation match is used without checking xml.
 */
object RIdUtils {
    // aapt v1 无 navigation 资源类型, 导航图按 xml 类型编译, 故先查 navigation 再查 xml
    fun getNavigationId(context: Context, name: String): Int =
        name.resId(context, "navigation").takeIf { it != 0 } ?: name.resId(context, "xml")
}
