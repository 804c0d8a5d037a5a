/*
 * Shows a non-cancelable privacy dialog whose HTML text is read from shared preferences, with
 * clickable links. Agreeing stores true, dismisses the dialog and then runs mBlock. Disagreeing
 * stores false and ends the process. Empty stored content makes the dialog dismiss itself without
 * running mBlock.
 */
package com.velberia.shiyou.omnisdk.project.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.html
import com.velberia.shiyou.omnisdk.core.getOmniPrivacyContent
import com.velberia.shiyou.omnisdk.core.setShowPrivacyAgreement
import com.velberia.shiyou.omnisdk.project.R
import kotlin.system.exitProcess

/**
 * 隐私协议
 */
class PrivacyDialogView(context: Context, private val mBlock: () -> Unit) : Dialog(
    context
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.omni_privacy_dialog)
        // The dialog cannot be cancelled, so only the two buttons close it.
        setCancelable(false)

        setClickButton()

        setWebView()
    }

    private fun setClickButton() {
        findViewById<Button>(R.id.bt_agree).setOnClickListener {
            // The choice is saved before dismissing, and mBlock runs last.
            SharePreferenceUtils.setShowPrivacyAgreement(context, true)
            dismiss()
            mBlock.invoke()
        }

        findViewById<Button>(R.id.bt_disagree).setOnClickListener {
            SharePreferenceUtils.setShowPrivacyAgreement(context, false)

            // exitProcess(0) ends the process without closing the dialog.
            exitProcess(0)
        }
    }

    private fun setWebView(){
        val webView = findViewById<TextView>(R.id.tv_omni_privacy)

        // Long presses are consumed, without haptic feedback, so no selection or context action
        // starts on the text.
        webView.setOnLongClickListener {
            return@setOnLongClickListener true
        }
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false

        val privacyContent = SharePreferenceUtils.getOmniPrivacyContent(context)
        // With no content, the dialog closes and mBlock is never invoked.
        if (privacyContent.isEmpty()) {
            dismiss()
            return
        }

        // LinkMovementMethod makes the link spans from the HTML clickable.
        webView.movementMethod = LinkMovementMethod.getInstance()
        webView.text = privacyContent.html()
    }

}
