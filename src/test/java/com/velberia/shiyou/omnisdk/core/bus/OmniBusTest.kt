/*
 * Checks that OmniBus delivers api_account_success to a registered OmniSDK instance, whose
 * AccountNotifier counts logins, and that delivery stops after unregister.
 * FlowBusMethods.initialize runs only when EventManager lacks the event, because the events stay
 * registered across tests in one JVM. Each step waits on the flow's subscriptionCount, so that a
 * post is made only once the subscription is live or gone.
 */
package com.velberia.shiyou.omnisdk.core.bus

import android.app.Application
import com.solvivex.dgame.awaitThat
import com.velberia.shiyou.omnisdk.api.OmniSDK
import com.velberia.shiyou.omnisdk.api.bus.FlowBusMethods
import com.velberia.shiyou.omnisdk.api.callback.AccountNotifier
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountApiSuccess
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OmniBusTest {

    @Test
    fun apiEventReachesTheRegisteredSdkUntilItUnregisters() {
        if (EventManager["api_account_success"] == null) FlowBusMethods.initialize()
        val logins = AtomicInteger()
        val sdk = OmniSDK.getInstance()
        sdk.setAccountNotifier(object : AccountNotifier {
            override fun onLoginSuccess() { logins.incrementAndGet() }
            override fun onBindSuccess() {}
            override fun onLogoutSuccess() {}
            override fun onFailure(type: AccountNotifier.Type, sdkFailureResult: Pair<Int, String>, channelFailureResult: Pair<Int, String>) {}
            override fun onKickedOut(forceLogout: Boolean) {}
        })
        val flow = EventManager["api_account_success"]!!.flow.flow

        OmniBus.register(sdk)
        awaitThat { flow.subscriptionCount.value > 0 }
        OmniBus.postAccountApiSuccess(AccountResult.Type.LOGIN)
        awaitThat { logins.get() == 1 }

        OmniBus.unregister(sdk)
        awaitThat { flow.subscriptionCount.value == 0 }
        OmniBus.postAccountApiSuccess(AccountResult.Type.LOGIN)
        // A delivery that never happens cannot be awaited, so the test sleeps 300 ms and then
        // checks that the count is still 1.
        Thread.sleep(300)
        assertEquals(1, logins.get())
    }
}
