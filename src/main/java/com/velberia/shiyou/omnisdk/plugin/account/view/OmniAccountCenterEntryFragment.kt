/*
 * Shows the account center entry screen and turns its taps into navigation actions. initView wires
 * a close button plus switch and delete rows, and shows and wires the bind row only when the
 * cached logged-in user is a guest. Switching checks the cached user again at tap time: a guest
 * first gets a warning dialog whose confirm button navigates to the switch screen, while other
 * users navigate straight there. Closing exits the flow from a root fragment and steps back
 * otherwise. No view model is set up.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogParams
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.isGuestUser

internal class OmniAccountCenterEntryFragment : BaseFragment() {

    private val headerCloseImageButton: ImageButton by FragmentViewPropertyDelegate()
    private val bindAccountRelativeLayout: RelativeLayout by FragmentViewPropertyDelegate()
    private val switchAccountRelativeLayout: RelativeLayout by FragmentViewPropertyDelegate()
    private val deleteAccountRelativeLayout: RelativeLayout by FragmentViewPropertyDelegate()

    override fun initView() {
        if (isRootFragment()) {
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goBack)
            switchAccountRelativeLayout.setAction(::goSwitch)
            deleteAccountRelativeLayout.setAction(::goDelete)
            // The true == comparison treats a null cached user the same as a non-guest, so with no
            // cached user the bind row is hidden and gets no action.
            if (true == AccountApi.getInstance().cacheLoggedInUser?.isGuestUser()) {
                bindAccountRelativeLayout.visibility = View.VISIBLE
                bindAccountRelativeLayout.setAction(::goBind)
            } else {
                bindAccountRelativeLayout.visibility = View.GONE
            }

        } else {
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goBack)
            switchAccountRelativeLayout.setAction(::goSwitch)
            deleteAccountRelativeLayout.setAction(::goDelete)
            if (true == AccountApi.getInstance().cacheLoggedInUser?.isGuestUser()) {
                bindAccountRelativeLayout.visibility = View.VISIBLE
                bindAccountRelativeLayout.setAction(::goBind)
            } else {
                bindAccountRelativeLayout.visibility = View.GONE
            }
        }
    }

    override fun initViewModel() {
        // nothing
    }

    /**
     * 跳转到绑定账号页
     */
    private fun goBind() {
        LogUtils.v("before navigateTo bind_account_action")
        navigateTo("bind_account_action")
    }

    /**
     * 跳转到切换账号页
     */
    private fun goSwitch() {
        LogUtils.v("before getLoggedInUser")
        // The same null handling applies here: with no cached user this goes straight to the
        // switch screen instead of showing the guest warning.
        if (true == AccountApi.getInstance().cacheLoggedInUser?.isGuestUser()) {
            LogUtils.v("before guestSwitchAccount")
            guestSwitchAccount()
        } else {
            LogUtils.v("before navigateTo switch_account_action")
            navigateTo("switch_account_action")
        }
    }

    /**
     * 游客账号在账号中心点击切换账号时弹窗提示
     */
    private fun guestSwitchAccount() {
        val alertDialogParams = DialogParams(requireContext()).apply {
            title = "omni_sg_account_warning_dialog_title"
            message = "omni_sg_account_switch_account_warning_text"
            positiveBtnText = "omni_sg_account_switch_account_dialog_confirm_button_text"
            // The dialog is cancelled before navigating, so the switch screen opens only after the
            // guest confirms, while the negative button just dismisses and stays on this screen.
            positiveBtnClickAction = { dialog, _ ->
                dialog.cancel()
                navigateTo("switch_account_action")
            }
            negativeBtnText = "omni_sg_account_switch_account_dialog_cancel_button_text"
            negativeBtnClickAction = { dialog, _ ->
                dialog.cancel()
            }
        }
        DialogUtil.showWarningDialog(requireActivity(), alertDialogParams)
    }

    private fun goDelete() {
        // 跳转到账号注销页
        navigateTo("delete_account_action")
    }

    private fun goBack() {
        // A root fragment has no earlier screen in this flow to return to, so closing finishes and
        // exits instead of popping back.
        if (isRootFragment()) {
            finishAndExit()
        } else {
            navigateBack()
        }
    }
}
