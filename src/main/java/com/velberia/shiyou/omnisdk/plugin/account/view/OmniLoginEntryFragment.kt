/*
 * Starts the account sign-in flow and either shows the list of sign-in options or, when the
 * "loginType" argument equals OmniLoginType.EMAIL, goes straight to the email screen. Picking an
 * option runs loginWithType. Guest and third-party choices call LoginEntryViewModel while a
 * processing dialog is shown. Email navigates to its own screen instead. The view model answers
 * through observed loginResult and error streams. A guest user may first be sent to a bind-tips
 * screen, and every other user goes to AccountApi before the flow exits. Activity results are
 * passed on to the view model, and the hidden flag records whether the options are showing so that
 * an error can bring them back.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.content.Intent
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.OmniLoginType
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogParams
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.isGuestUser
import com.velberia.shiyou.omnisdk.plugin.account.vm.LoginEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory

/**登录入口 login-entry*/
class OmniLoginEntryFragment : BaseFragment() {

    private val headerImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val accountOptionsRecyclerView by FragmentViewPropertyDelegate<OmniAccountOptionsRecyclerView>()

    /**登录类型*/
    private var loginType = 0

    /**
     * 是否进行单独的邮箱登录方式的接入 process SingleEmailAccount Login
     */
    private fun isProcessSingleEmailAccountLogin(): Boolean {
        return loginType == OmniLoginType.EMAIL
    }

    override fun initView() {
        // Set before the arguments are read, so hidden stays true on the direct-email path and is
        // cleared only by showLoginOptions.
        hidden = true

        //初始化账号选项的列表列表
        accountOptionsRecyclerView.initialize(OmniAccountOptionsRecyclerView.Action.LOGIN) {
            loginWithType(it)
        }
        //处理参数
        arguments?.let {
            // With no arguments, or no "loginType" key, loginType stays 0.
            loginType = it.getInt("loginType",0)
        }

        //开始登录流程
        startLoginProcess()
    }


    /**
     * 开始执行登录程序
     */
    private fun startLoginProcess() {
        if (isProcessSingleEmailAccountLogin()) {
            loginWithType(loginType)
        } else {
            showLoginOptions()
        }
    }

    private val viewModel: LoginEntryViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext().applicationContext, coroutineScope))
            .get(LoginEntryViewModel::class.java)
            .also { vm = it }
    }

    override fun initViewModel() {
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
     * 显示帐号登录选项
     */
    private fun showLoginOptions() {
        // This is also the only place the header button gets its cancel action, so on the
        // direct-email path that button does nothing.
        hidden = false

        headerImageButton.setAction {
            cancel()
        }
    }

    private fun loginWithType(type: Int) {
        when (type) {
            OmniLoginType.GUEST -> {
                //游客登录
                loginGuest()
            }
            OmniLoginType.EMAIL -> {
                //邮箱登录
                loginWithEmailAccount()
            }
            else -> {
                //第三方登录（账号/非邮箱账号）
                loginWithThirdPartyAccount(type)
            }
        }
    }

    /**
     * 使用游客登录
     */
    private fun loginGuest() {
        showProcessingDialog()
        viewModel.loginGuest()
    }

    /**
     * 邮箱登录，跳转到邮箱登录界面
     */
    private fun loginWithEmailAccount() {
        if (isProcessSingleEmailAccountLogin()) {
            // The two navigation actions tell apart email sign-in entered directly from email
            // sign-in picked from the options list.
            navigateTo("email_login_action_directly")
        } else {
            navigateTo("email_login_action")
        }
    }

    /**
     * 使用第三方帐号登录
     * @param accountType 第三方帐号类型
     */
    private fun loginWithThirdPartyAccount(accountType: Int) {
        showProcessingDialog()

        // Passes the activity together with the module name that the options list gives for this
        // account type.
        viewModel.loginWithThirdPartyAccount(requireActivity(),accountType,accountOptionsRecyclerView.getModuleNameByType(accountType))
    }

    /**
     * 显示未选择用户条款的提示信息
     */
    private fun showUncheckUserTermsWarning() {

        val params = DialogParams(requireContext()).apply {
            title = "omni_sg_account_warning_dialog_title"
            message = "omni_sg_account_user_terms_not_checked_tips"
            negativeBtnText = "omni_sg_account_warning_dialog_confirm_button_text"
            negativeBtnClickAction = { _, _ -> }
        }

        DialogUtil.showWarningDialog(requireActivity(), params, true)
    }

    private fun handleError(error: Pair<Int, String>) {
        showMessage(error)

        // In direct-email mode the error goes to the caller and the flow ends. Otherwise the
        // options are shown again, but only if hidden is still set.
        if (isProcessSingleEmailAccountLogin()) {
            //单独进行邮箱登录接入时
            AccountApi.instance.callbackAccountError(error)
            finishAndExit()
        } else if (hidden) {
            //恢复显示
            showLoginOptions()
        }
    }

    private fun handleLoginResult(user: User) {
        // The bind-tips screen is shown only for a guest user when ConfigUtil allows the tips. The
        // user is cached on AccountApi rather than reported, and the shown time is recorded.
        if (user.isGuestUser() && ConfigUtil.getShowBindTips()) {
            //游客登录
            AccountApi.instance.cacheLoggedInUser = user
            //更新显示绑定提示框时间戳
            ConfigUtil.addShowBindTipsTime()
            navigateTo("bind_tips_action")
        } else {
            AccountApi.instance.callbackAccountResult(user)
            finishAndExit()
        }
    }

    internal fun cancel() {
        AccountApi.instance.callbackAccountCancelled()
        finishAndExit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to the view model along with the activity after the
        // default handling, whatever its request code.
        viewModel.onActivityResult(requireActivity(),requestCode, resultCode, data)
    }

}
