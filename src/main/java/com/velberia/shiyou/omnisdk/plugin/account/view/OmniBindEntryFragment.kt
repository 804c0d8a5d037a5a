/*
 * Shows the third-party account options for binding, starts a bind through BindEntryViewModel, and
 * reports the outcome to AccountApi before leaving the flow. Tapping an option shows a processing
 * dialog and asks the view model to bind. Either the bindResult or the error LiveData then
 * dismisses that dialog. Activity results are forwarded to the view model. The header buttons
 * depend on whether this fragment is the root page.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogParams
import com.velberia.shiyou.omnisdk.plugin.account.utils.DialogUtil
import com.velberia.shiyou.omnisdk.plugin.account.vm.BindEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.ViewModelFactory

// 绑定平台入口
class OmniBindEntryFragment : BaseFragment() {

    private val headerCloseImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val headerBackImageButton by FragmentViewPropertyDelegate<ImageButton>()
    private val accountOptionsRecyclerView by FragmentViewPropertyDelegate<OmniAccountOptionsRecyclerView>()

    /**
     * Created lazily on first access, either from initViewModel or from a click, and scoped to
     * this fragment; it is also assigned to the inherited vm property.
     */
    private val viewModel by lazy {
        // The factory gets the application context rather than the fragment's, together with the
        // inherited coroutine scope.
        val factory = ViewModelFactory(requireContext().applicationContext, coroutineScope)
        ViewModelProvider(this, factory)[BindEntryViewModel::class.java].also { vm = it }
    }

    override fun initView() {
        // 初始化需要展示的第三方账号选项
        accountOptionsRecyclerView.initialize(OmniAccountOptionsRecyclerView.Action.BIND) {
            bindWithThirdPartyAccount(it)
        }
        // 若是入口页面，则只显示 Close 按钮，点击执行 goBack；Back 按钮不可见
        if (isRootFragment()) {
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goBack)
            headerBackImageButton.visibility = View.GONE
        }
        // 若不是起始进入页面，则 Close 按钮关闭页面，Back 按钮返回上一页
        else {
            // On a later page Close ends the whole flow with a cancellation, while Back only
            // returns one page.
            headerCloseImageButton.visibility = View.VISIBLE
            headerCloseImageButton.setAction(::goClose)
            headerBackImageButton.visibility = View.VISIBLE
            headerBackImageButton.setAction(::goBack)
        }
        // 设置页面为显示状态
        hidden = false
    }

    override fun initViewModel() {
        // 观察绑定结果信息
        viewModel.bindResult.observe(this) {
            dismissProcessingDialog()
            handleBindResult(it)
        }
        viewModel.error.observe(this) {
            dismissProcessingDialog()
            showMessage(it as Pair<Int, String>)
        }
    }

    // 使用第三方账号进行绑定
    private fun bindWithThirdPartyAccount(accountType: Int) {
        showProcessingDialog()
        viewModel.bindWithThirdPartyAccount(
            requireActivity(),
            accountType,
            accountModuleName = accountOptionsRecyclerView.getModuleNameByType(accountType)
        )
    }

    // 展示账号切换的提示框
    private fun loginWithAccount() {
        DialogUtil.showWarningDialog(requireActivity(), DialogParams(requireContext()).apply {
            title = "omni_sg_account_warning_dialog_title"
            message = "omni_sg_account_switch_account_warning_text"
            positiveBtnText = "omni_sg_account_warning_dialog_confirm_button_text"
            positiveBtnClickAction = { dialog: DialogInterface, _ ->
                dialog.cancel()
                navigateTo("switch_account_action")
            }
            negativeBtnText = "omni_sg_account_warning_dialog_cancel_button_text"
            negativeBtnClickAction = { dialog: DialogInterface, _ ->
                dialog.cancel()
            }
        })
    }

    private fun handleBindResult(user: User) {
        // The bound user is reported first, and only then is the flow finished.
        AccountApi.getInstance().callbackAccountBindResult(user)
        finishAndExit()
    }

    internal fun goClose() {
        // Cancellation is reported even when this page is not the root.
        AccountApi.getInstance().callbackAccountCancelled()
        finishAndExit()
    }

    internal fun goBack() {
        // Only a back press on the root page counts as cancellation; otherwise the page is popped
        // with no callback.
        if (isRootFragment()) {
            AccountApi.getInstance().callbackAccountCancelled()
            finishAndExit()
        } else {
            navigateBack()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also handed to the view model, together with the activity.
        viewModel.onActivityResult(requireActivity(), requestCode, resultCode, data)
    }
}
