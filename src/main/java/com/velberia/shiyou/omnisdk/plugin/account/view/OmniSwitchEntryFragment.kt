/*
 * Runs the account-switch screen. initView reads an optional switchType argument and sets up the
 * header buttons based on whether this fragment is the root. It then either shows the list of
 * third-party options or, when switchType is positive, hides the screen and starts that switch at
 * once. Each switch shows a processing dialog and goes through the view model. The observers set
 * in initViewModel close the dialog and report the switched user or the error through AccountApi.
 * onActivityResult passes activity results on to the view model.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.R
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb
import com.velberia.shiyou.omnisdk.plugin.account.vm.LoginEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory

class OmniSwitchEntryFragment : BaseFragment() {
    private var switchType = 0
    private val headerCloseImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val headerBackImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val accountOptionsRecyclerView by FragmentViewPropertyDelegate<OmniAccountOptionsRecyclerView>()
    private val userTip by FragmentViewPropertyDelegate<TextView>()
    /**
     * The view model is created on first access with the application context and the fragment's
     * coroutineScope, and the same instance is also assigned to vm.
     */
    private val viewModel :LoginEntryViewModel by lazy {
        val factory = ViewModelFactory(requireContext().applicationContext, coroutineScope)
        val vmInstance = ViewModelProvider(this, factory).get(LoginEntryViewModel::class.java)
        vm=vmInstance
        vmInstance
    }

    private val singleTypeSwitchMode
        get() = switchType > 0

    override fun initView() {
        // With no arguments or no switchType key, switchType stays 0, which keeps the screen in
        // list mode.
        arguments?.let { switchType = it.getInt("switchType", 0) }
        UserDb(requireContext().applicationContext).logAllUsers()
        log()
        accountOptionsRecyclerView.initialize(OmniAccountOptionsRecyclerView.Action.SWITCH){
            type->
            switchWithThirdPartyAccount(type)
        }

        // As root, both the close button and goBack cancel and exit. Otherwise the close button
        // cancels and exits through goClose, and the back button returns to the previous fragment.
        if (isRootFragment()) {
            log("isRoot")
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goBack)
            headerBackImageButton.visibility = View.INVISIBLE
        } else {
            log("notRoot")
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goClose)
            headerBackImageButton.visibility = View.VISIBLE
            headerBackImageButton.setAction(::goBack)
        }

        // For example, switchType 3 marks the screen hidden and calls
        // switchWithThirdPartyAccount(3) without waiting for the user to pick an option.
        if (singleTypeSwitchMode) {
            hidden = true
            switchWithThirdPartyAccount(switchType)
        } else {
            hidden = false
        }
        showTip()

    }

    private fun showTip() {
        // A null cached user or any type not listed below leaves the name empty, so the tip is
        // formatted with an empty string.
        var userTypeName = ""
        val cacheLoggedInUser = AccountApi.getInstance().cacheLoggedInUser
        when (cacheLoggedInUser?.type) {
            3 -> userTypeName = "FaceBook"
            4 -> userTypeName = "Google Player"
            23 -> userTypeName = "Line"
            54 -> userTypeName = "Naver"
            1 -> userTypeName = "Guest"
            51 -> userTypeName = "VK"
        }
        userTip.text = String.format(
            resources.getString(
                R.string.omni_switch_user_tip_text
            ), userTypeName
        )
    }

    fun goClose() {
        AccountApi.getInstance().callbackAccountCancelled()
        finishAndExit()
    }

    override fun initViewModel() {
        viewModel.loginResult.observe(this) {
            it->
            dismissProcessingDialog()
            handleSwitchResult(it)
            }


        // In list mode an error only shows a message, so the user can pick again. In single-type
        // mode the error is also reported to AccountApi and the screen closes.
        viewModel.error.observe(this) {
            dismissProcessingDialog()
            showMessage(it)
            if (singleTypeSwitchMode) {
                AccountApi.getInstance().callbackAccountError(it)
                finishAndExit()
            }
        }
    }

    /**
     * 切换第三方，无论有没有第三方账户 都直接让他login即可
     */
    private fun switchWithThirdPartyAccount(type: Int) {
        log()
        showProcessingDialog()
        // The module name comes from the options list's own mapping for the same type value.
        viewModel.switchWithThirdPartyAccount(
            requireActivity(),
            type,
            accountOptionsRecyclerView.getModuleNameByType(type)
        )
    }


    /**
     * 切换完之后的结果回调
     */
    private fun handleSwitchResult(
        user: User
    ) {
        // The result is reported before finishAndExit, so the callback fires while the fragment is
        // still attached.
        AccountApi.getInstance().callbackAccountSwitchResult(user)
        finishAndExit()
    }

    fun goBack() {
        if (isRootFragment()) {
            AccountApi.getInstance().callbackAccountCancelled()
            finishAndExit()
        } else {
            navigateBack()
        }
    }

    /***********以下为回调函数-**************/
    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The view model gets the result after the superclass handling, so it can complete a login
        // it started with requireActivity().
        viewModel.onActivityResult(requireActivity(), requestCode, resultCode, data)
    }
}
