/*
 * Offers two choices after login. Continuing reports the cached logged-in user to AccountApi and
 * exits. Binding navigates to the bind entry page. No view model is observed.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.widget.Button
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.setAction

class OmniBindTipsFragment : BaseFragment() {

    private val continueButton by FragmentViewPropertyDelegate<Button>()
    private val bindButton by FragmentViewPropertyDelegate<Button>()

    override fun initView() {
        continueButton.setAction(::callbackLoginResult)
        bindButton.setAction(::startBindProcess)
    }

    override fun initViewModel() {

    }

    internal fun callbackLoginResult() {

        // If there is no cached user, no result is reported, but the flow still exits.
        AccountApi.getInstance().cacheLoggedInUser?.let { AccountApi.getInstance().callbackAccountResult(it) }
        finishAndExit()
    }

    internal fun startBindProcess() {

        navigateTo("bind_entry_action")
    }
}
