/*
 * Drives the account-deletion confirmation page: initView wires the close and confirm buttons,
 * initViewModel subscribes to the view model's success and error streams, and confirm shows a
 * processing dialog before asking the view model to cancel the account. Each observer dismisses
 * that dialog, so it stays up until one of the two streams emits. On success a localized message
 * is shown and the screen is finished; on error the message is shown and the page stays open.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.vm.DeleteAccountEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory

/**
 * 账号注销页 delete-account: the logged-in user confirms, the request goes to the server, and the
 * page closes once it succeeds.
 */
class OmniDeleteAccountEntryFragment : BaseFragment() {
    private val headerCloseImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val confirmButton by FragmentViewPropertyDelegate<Button>()

    /**
     * Created on first access; the also block hands the same instance to vm from BaseFragment.
     */
    private val viewModel: DeleteAccountEntryViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext().applicationContext, coroutineScope))
            .get(DeleteAccountEntryViewModel::class.java)
            .also { vm = it }
    }

    override fun initView() {
        headerCloseImageButton.setAction(::goBack)
        confirmButton.setAction(::confirm)
    }

    override fun initViewModel() {
        viewModel.cancelAccountResult.observe(this) {
            dismissProcessingDialog()
            showMessage(getString("omni_sg_account_delete_account_success_text", requireContext()))
            finishAndExit()
        }
        viewModel.error.observe(this) {
            dismissProcessingDialog()
            showMessage(it)
        }
    }

    internal fun confirm() {
        showProcessingDialog()
        viewModel.onCancelAccount()
    }

    internal fun goBack() {
        // At the root there is no earlier page to return to, so the whole screen is finished
        // instead of popping back.
        if (isRootFragment()) {
            finishAndExit()
        } else {
            navigateBack()
        }
    }
}
