/*
 * Drives the email sign-in screen: the two input widgets copy what the user types into loginEmail
 * and loginPassword, and the button sends them to EmailLoginViewModel once its own check returns
 * ResponseCode.succeeded. The view model reports back through two observed streams: a User on
 * success or an error pair on failure. Either way the processing dialog is closed first. A
 * successful user is passed to AccountApi and the flow exits. The back button cancels the whole
 * account flow only when this screen is the root, and otherwise just pops back.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.vm.EmailLoginViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory

/**
 * 邮箱登录 email-login
 */
class OmniEmailLoginFragment: BaseFragment(){
    private val usernameInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val passwordInputWidget by FragmentViewPropertyDelegate<OmniAccountInputWidget>()
    private val button by FragmentViewPropertyDelegate<Button>()
    private val forgetPasswordTv by FragmentViewPropertyDelegate<TextView>()
    private val backImageButton by FragmentViewPropertyDelegate<ImageButton>()

    /**登录邮箱*/
    private var loginEmail: String = ""

    /**登录密码*/
    private var loginPassword: String = ""

    override fun initView() {
        // Each watcher overwrites the stored field with the latest full text, so login() always
        // reads the current input without querying the widgets.
        usernameInputWidget.setTextWatcher {
            loginEmail = it
        }

        passwordInputWidget.setTextWatcher {
            loginPassword = it
        }

        button.setAction {
            login()
        }

        forgetPasswordTv.setAction {
            resetPassword()
        }

        backImageButton.setAction {
            goBack()
        }

    }

    private val viewModel: EmailLoginViewModel by lazy {
        // Built through the factory with the application context and the fragment's
        // coroutineScope; the also-block stores the instance in vm as a side effect of first
        // access.
        ViewModelProvider(this, ViewModelFactory(requireContext().applicationContext, coroutineScope))
            .get(EmailLoginViewModel::class.java)
            .also { vm = it }
    }

    override fun initViewModel() {
        // Both observers close the processing dialog that login() opened before handling the
        // outcome.
        viewModel.loginResult.observe(this) {
            dismissProcessingDialog()
            handleLoginResult(it)
        }

        viewModel.error.observe(this){
            dismissProcessingDialog()
            handleError(it)
        }
    }

    /**
     * 输入数据检查成功后执行登录
     */
    internal fun login() {
        // If the check fails, no dialog is shown and no request is sent.
        if(viewModel.checkLoginData(loginEmail,loginPassword) == ResponseCode.succeeded){
            showProcessingDialog()
            viewModel.login(loginEmail,loginPassword)
        }

    }

    private fun handleLoginResult(user: User) {
        // Reports the user to the account API before the screen closes.
        AccountApi.instance.callbackAccountResult(user)
        finishAndExit()
    }

    private fun handleError(error: Pair<Int, String>) {
        showMessage(error)
    }

    internal fun resetPassword(){
        navigateTo("reset_password_action")
    }

    internal fun goBack(){
        // As root there is no screen to go back to, so the caller is told the flow was cancelled
        // before exiting.
        if (isRootFragment()) {
            AccountApi.instance.callbackAccountCancelled()
            finishAndExit()
        } else {
            navigateBack()
        }
    }
}
