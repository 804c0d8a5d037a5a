/*
 * Drives a two-step password reset screen: the user enters an email, requests a verification code
 * and submits it, then enters and confirms a new password. Text watchers copy each input into
 * plain string fields. Button actions check those fields locally through ResetPasswordViewModel
 * before showing a processing dialog and starting the matching request. Observers registered in
 * initViewModel dismiss the dialog and move the flow on: a sent code starts a 60-second countdown,
 * a checked code switches to the password view and stores the returned uid, and a finished reset
 * navigates back. Both steps live in one layout, toggled by visibility and tracked in
 * currentAction.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import com.velberia.shiyou.omnisdk.basic.getDrawable
import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.vm.ResetPasswordViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory
import kotlinx.coroutines.delay

class OmniResetPasswordFragment : BaseFragment() {
    private val headerTitleTv by FragmentViewPropertyDelegate<TextView>()
    private val getCodeContainer by FragmentViewPropertyDelegate<LinearLayout>()
    private val usernameInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val codeInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val getButton by FragmentViewPropertyDelegate<Button>()
    private val nextButton by FragmentViewPropertyDelegate<Button>()

    /**
     * Rewritten on every keystroke by the watcher set in showGetEmailAndCodeView and passed
     * unchanged to the view model checks.
     */
    private var emailAccount = ""
    private var verifyCode = ""

    private val resetPasswordContainer by FragmentViewPropertyDelegate<LinearLayout>()
    private val passwordInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val confirmPasswordInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val resetButton by FragmentViewPropertyDelegate<Button>()

    private var password = ""
    private var confirmPassword = ""

    private val backImageButton by FragmentViewPropertyDelegate<ImageButton>()

    private enum class Action {
        GET_EMAIL_AND_CODE,
        RESET_PASSWORD,
    }

    /**
     * Read only by goBack, to choose between leaving the fragment and returning from the password
     * step to the code step.
     */
    private var currentAction = Action.GET_EMAIL_AND_CODE

    /**
     * Empty until checkCodeResult delivers a value; resetPassword sends it with the new password.
     */
    private var uid = ""

    override fun initView() {
        backImageButton.let {
            it.setAction {
                goBack()
            }
        }
        showGetEmailAndCodeView()
    }

    private fun showGetEmailAndCodeView() {
        currentAction = Action.GET_EMAIL_AND_CODE
        getCodeContainer.visibility = View.VISIBLE
        resetPasswordContainer.visibility = View.GONE
        headerTitleTv.text = getString("omni_sg_account_reset_title_text", requireContext())
        // Watchers and actions are set again each time this step is shown, including after goBack
        // returns from the password step.
        usernameInputWidget.let {
            it.setTextWatcher { text ->
                emailAccount = text
            }
        }
        codeInputWidget.let {
            it.setTextWatcher { text ->
                verifyCode = text
            }
        }
        getButton.setAction {
            getVerificationCode()
        }
        nextButton.setAction {
            checkCode()
        }
    }

    private fun showResetPasswordView() {
        currentAction = Action.RESET_PASSWORD
        resetPasswordContainer.visibility = View.VISIBLE
        getCodeContainer.visibility = View.GONE
        headerTitleTv.text = getString("omni_sg_account_reset_password_title_text", requireContext())
        passwordInputWidget.let {
            it.setTextWatcher { text ->
                password = text
            }
        }
        confirmPasswordInputWidget.let {
            it.setTextWatcher { text ->
                confirmPassword = text
            }
        }
        resetButton.setAction {
            resetPassword()
        }
    }

    /**
     * Lazy so requireContext is not called before the fragment is attached; the instance is also
     * stored in the inherited vm property.
     */
    private val viewModel by lazy {
        val viewModelFactory = ViewModelFactory(requireContext().applicationContext, coroutineScope)
        val vm = ViewModelProvider(this, viewModelFactory).get(ResetPasswordViewModel::class.java)
        this.vm = vm
        vm
    }

    override fun initViewModel() {
        viewModel.let {
            // Each success observer closes the dialog opened by the action that started the
            // request; the error observer does the same before showing the message.
            it.sendCodeResult.observe(this) {
                dismissProcessingDialog()
                countDown()
            }
            it.checkCodeResult.observe(this) {
                dismissProcessingDialog()
                showResetPasswordView()
                // The uid is stored after the view switch, but it is only read when the reset
                // button is tapped later, so it is set by then.
                uid = it
            }
            it.resetPasswordResult.observe(this) {
                dismissProcessingDialog()
                navigateBack()
            }
            it.error.observe(this) {
                dismissProcessingDialog()
                showMessage(it)
            }
        }
    }

    fun getVerificationCode() {
        // Only a succeeded local check shows the dialog and sends a request; any other result
        // leaves the screen unchanged here.
        if (viewModel.checkEmail(emailAccount) == ResponseCode.succeeded) {
            showProcessingDialog()
            viewModel.sendCode(emailAccount)
        }
    }

    fun checkCode() {
        if (viewModel.checkEmailAndCode(
                emailAccount,
                verifyCode
            ) == ResponseCode.succeeded
        ) {
            showProcessingDialog()
            viewModel.checkCode(emailAccount, verifyCode)
        }
    }

    fun resetPassword() {
        if (viewModel.checkPasswords(password, confirmPassword) == ResponseCode.succeeded) {
            showProcessingDialog()
            viewModel.resetPassword(uid, password)
        }
    }

    fun goBack() {
        when (currentAction) {
            Action.GET_EMAIL_AND_CODE -> {
                navigateBack()
            }
            Action.RESET_PASSWORD -> {
                showGetEmailAndCodeView()
            }
        }
    }

    /**
     * Shared state for the countdown; countDown resets it to 60, so a new code request restarts
     * the timer.
     */
    private var seconds: Int = 60
    private fun countDown() {
        seconds = 60
        // emit(seconds--) sends the current value before decrementing, so 61 values go out, from
        // 60 down to 0, one second apart. The loop ends when seconds reaches -1.
        liveData {
            try {
                while (seconds >= 0) {
                    emit(seconds--)
                    delay(1000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emit(0)
            }
        }.observe(this) { value ->
            if (value == 0) {
                getButton.isEnabled = true
                getButton.background =
                    getDrawable("omni_sg_account_get_code_button_bg", requireContext())
                getButton.text = getString("omni_sg_account_reset_get_code_button_text", requireContext())
            } else {
                getButton.isEnabled = false
                getButton.background =
                    getDrawable("omni_sg_account_get_code_button_disabled_bg", requireContext())
                getButton.text = getString("omni_sg_account_reset_get_code_button_text", requireContext()) + "(" + value + ")"
            }
        }
    }
}
