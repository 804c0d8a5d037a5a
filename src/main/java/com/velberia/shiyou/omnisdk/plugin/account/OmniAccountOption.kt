/*
 * Builds the appearance of one account login button from Android resources whose names come from
 * templates filled with the module name, plus the action for the button text. Every property is
 * resolved in the constructor, so the context must be able to load resources at that point.
 * Drawables and text have no fallback and become null or empty. Colors and dimensions fall back to
 * the same template filled with "default".
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.content.Context
import android.graphics.drawable.Drawable
import com.velberia.shiyou.omnisdk.basic.getColor
import com.velberia.shiyou.omnisdk.basic.getColorId
import com.velberia.shiyou.omnisdk.basic.getDimen
import com.velberia.shiyou.omnisdk.basic.getDimenId
import com.velberia.shiyou.omnisdk.basic.getDrawable
import com.velberia.shiyou.omnisdk.basic.getDrawableId
import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.basic.getStringId

class OmniAccountOption(
    val context: Context,
    val type: Int,
    val action: String,
    val accountModuleName: String
) {
    private val defaultValue = "default"
    /**
     * Any resource id outside this range, such as 0 or a negative value, counts as a missing
     * resource.
     */
    private val resourceIdRange = (1..Int.MAX_VALUE)

    val iconImage: Drawable? = getDrawableValue("omni_%s_account_icon")

    // 按钮容器背景icon
    val iconBgImage: Drawable? = getDrawableValue("omni_%s_account_bg_icon")

    // 按钮容器背景color
    val iconContainerBgColor: Int = getColorValue("omni_%s_account_icon_container_bg_color")

    // 按钮的文字
    val buttonText: String = getTextValue("omni_%s_with_%s_account_text")

    // 按钮的文字大小
    val buttonTextSize: Float = getDimenValue("omni_%s_account_text_size")

    // 按钮的文字颜色
    val buttonTextColor: Int = getColorValue("omni_%s_account_text_color")

    // 按钮的背景颜色
    val buttonBgColor: Int = getColorValue("omni_%s_account_bg_color")

    /**
     * The name is formatted twice, once for the id check and once for loading; module "guest"
     * gives "omni_guest_account_icon".
     */
    private fun getDrawableValue(value: String) = if (String.format(
            value,
            accountModuleName
        ).getDrawableId(context) in resourceIdRange
    ) {
        String.format(value, accountModuleName).getDrawable(context)
    } else null

    /**
     * The fallback, for example "omni_default_account_text_color", is read without an id check, so
     * that default resource has to exist. The same applies to dimensions.
     */
    private fun getColorValue(value: String): Int = if (String.format(
            value,
            accountModuleName
        ).getColorId(context) in resourceIdRange
    ) {
        String.format(value, accountModuleName).getColor(context)
    } else String.format(value, defaultValue).getColor(context)

    /**
     * The template takes the action first and the module second, so action "login" with module
     * "guest" gives "omni_login_with_guest_account_text".
     */
    private fun getTextValue(value: String): String = if (String.format(
            value,
            action,
            accountModuleName
        ).getStringId(context) in resourceIdRange
    ) {
        String.format(value, action, accountModuleName).getString(context)
    } else ""

    private fun getDimenValue(value: String): Float = if (String.format(
            value,
            accountModuleName
        ).getDimenId(context) in resourceIdRange
    ) {
        String.format(value, accountModuleName).getDimen(context)
    } else String.format(value, defaultValue).getDimen(context)

}
