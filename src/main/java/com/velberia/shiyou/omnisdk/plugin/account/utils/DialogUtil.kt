/*
 * Builds two dialogs. One is a non-cancelable alert assembled from `DialogParams` and shown
 * immediately. The other is a processing dialog, built from style, layout and view names and
 * returned unshown to the caller. Because every `DialogParams` getter re-resolves its text, the
 * title, message and button texts are each looked up twice: once for the blank check and once when
 * set.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.basic.getStyleId
import com.velberia.shiyou.omnisdk.basic.html
import com.velberia.shiyou.omnisdk.plugin.account.R

internal object DialogUtil {
  fun showWarningDialog(activity: Activity, param: DialogParams, isMessageInHtmlFormat: Boolean = false) {
    // Each part is added only when its resolved text is non-blank. An all-blank `DialogParams`
    // gives a dialog with no title, message or buttons.
    val builder = AlertDialog.Builder(activity, R.style.OmniAlertDialogStyleTheme)
      .apply {
        if (param.title.isNotBlank()) {
          setTitle(param.title)
        }
        if (param.message.isNotBlank()) {
          if (isMessageInHtmlFormat) {
            setMessage(param.message.html())
          } else {
            setMessage(param.message)
          }
        }
        if (param.positiveBtnText.isNotBlank()) {
          setPositiveButton(
            param.positiveBtnText,
          ) { dialog, which ->
            param.positiveBtnClickAction(dialog, which)
          }
        }
        if (param.negativeBtnText.isNotBlank()) {
          setNegativeButton(param.negativeBtnText) { dialog, which ->
            param.negativeBtnClickAction(dialog, which)
          }
        }
      }
    val dialog = builder.create()
    // The buttons are reachable through `getButton` only once the dialog is showing. So the
    // all-caps styling is reset in the show listener, and the null-safe calls skip buttons that
    // were never added.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isAllCaps = false
      dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isAllCaps = false
    }
    // Neither the back key nor an outside tap closes the alert, so only its buttons or code can
    // dismiss it.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
  }

  fun createProcessingDialog(mActivity: Activity, dialogString: String, cancelable: Boolean): Dialog {
    // The style, layout and view ids are resolved from resource names at runtime through the
    // activity's base context.
    val dialog = Dialog(mActivity, "OmniAccountProcessingDialogStyle".getStyleId(mActivity.baseContext))
    dialog.setContentView("omni_account_processing_dialog".getLayoutId(mActivity.baseContext))
    // `!!` throws if the layout has no view with this id.
    val tvMessage = dialog.findViewById<TextView>("omni_account_processing_dialog_tv".getId(mActivity.baseContext))!!
    tvMessage.text = dialogString
    tvMessage.setTextColor(Color.WHITE)
    // `cancelable` governs only the back key; an outside tap never dismisses this dialog.
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(false)
    return dialog
  }
}
