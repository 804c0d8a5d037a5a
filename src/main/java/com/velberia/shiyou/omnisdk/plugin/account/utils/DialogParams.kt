/*
 * Carries the texts and button callbacks for one alert dialog. Each text is stored raw and passed
 * through `getString(context)` on every read. A blank value, or one that throws during that
 * lookup, reads as an empty string, and `DialogUtil` then leaves that part out. Both click actions
 * default to doing nothing.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.content.Context
import android.content.DialogInterface

import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE

internal class DialogParams(private val context: Context) {
  var title: String = ""
    get() = getStringText(field)
  var message: String = ""
    get() = getStringText(field)
  var positiveBtnText: String = ""
    get() = getStringText(field)
  var negativeBtnText: String = ""
    get() = getStringText(field)
  var positiveBtnClickAction: (dialog: DialogInterface, which: Int) -> Unit = { _, _ -> }
  var negativeBtnClickAction: (dialog: DialogInterface, which: Int) -> Unit = { _, _ -> }

  /**
   * Exceptions are swallowed here, and their stack traces are printed only in debug mode.
   */
  private fun getStringText(string: String): String {
    return try {
      if (string.isNotBlank()) string.getString(context) else ""
    } catch (e: Exception) {
      if (DEBUG_MODE) e.printStackTrace()
      ""
    }
  }
}
