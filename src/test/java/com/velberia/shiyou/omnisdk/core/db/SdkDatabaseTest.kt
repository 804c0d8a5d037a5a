package com.velberia.shiyou.omnisdk.core.db

import android.app.Application
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.core.entity.OrderStatus
import com.velberia.shiyou.omnisdk.core.entity.OrderTrade
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkDatabaseTest {

    @Test
    fun keepsTheLastLoggedInUserAndATrade() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The context given is enough: the global one is not set yet
        ApplicationContextProvider.autoContext = null
        val userDb = UserDb(context)
        // Each login clears the logged-in state first, as the account plugin does.
        userDb.saveOrUpdate(User(authUserId = "u-1", type = 1, tokenId = "t-1"))
        userDb.clearLoggedInState()
        userDb.saveOrUpdate(User(authUserId = "u-2", type = 2, email = "a@b.c"))
        assertEquals("u-2", UserDb(context).getLastLoggedInUser()?.authUserId)

        // u-1 logs in again: its row is merged with the new token and becomes the last one.
        userDb.clearLoggedInState()
        userDb.saveOrUpdate(User(authUserId = "u-1", type = 1, tokenId = "t-2"))
        val last = SdkDatabase(context).userDao().getLatestLoggedInUser()!!
        assertEquals("u-1" to "t-2", last.authUserId to last.tokenId)
        userDb.clearLoggedInState()
        assertNull(userDb.getLastLoggedInUser())

        context.orderTradeDao().insert(OrderTrade("o-1", "{\"n\":1}", OrderStatus.DELIVERED.name))
        assertEquals(OrderTrade("o-1", "{\"n\":1}", OrderStatus.DELIVERED.name), SdkDatabase(context).orderTradeDao().getTrade("o-1"))
    }
}
