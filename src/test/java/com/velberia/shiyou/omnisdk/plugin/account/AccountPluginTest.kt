/*
 * Drives the account plugin end to end under Robolectric against BackendServer; the tests also use
 * its baseUrl and lastVerificationCode directly. setUp points the SDK at the backend and empties
 * the channel list in the project file. It then runs init and the device id fetch, clears the
 * cached user and the results, and registers a Probe on project_account_success and
 * project_account_failure. Tests start logins or account actions on the plugin and open the
 * OmniAccountMainActivity the plugin started. They click through its fragments and wait on
 * results, toasts, dialogs and the navigation destination. Helpers register email accounts over
 * HTTP and space clicks past the views' debounce.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.solvivex.dgame.awaitThat
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.getDeviceId
import com.velberia.shiyou.omnisdk.basic.md5
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.getProjectFile
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb
import com.velberia.shiyou.omnisdk.project.manager.FunctionManager
import com.velberia.shiyou.omnisdk.plugin.account.view.OmniAccountInputWidget
import com.velberia.shiyou.omnisdk.plugin.account.view.OmniAccountMainActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountPluginTest {

    /** Hears what the account plugin posts towards the project. */
    class Probe

    companion object {
        /**
         * Started on first use and shared by every test in the JVM.
         */
        val backend by lazy { BackendServer.start() }
        /** The bus handlers are added once per JVM, so what they hear is kept here. */
        val results = CopyOnWriteArrayList<Pair<String, Any>>()
    }

    private val probe = Probe()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var plugin: OmniPlugin

    @Before
    fun setUp() {
        ApplicationContextProvider.autoContext = app
        backend.pointSdkAt(app)
        // No channel: the SDK's own account system
        app.getProjectFile().run { writeText(readText().replace(Regex("\"channel\"\\s*:\\s*\\[[^\\]]*]"), "\"channel\": []")) }
        // init runs after the project file was rewritten, so it reads the config with no channel.
        runBlocking { InitManager.instance.init(app) }
        FunctionManager.instance.fetchDeviceId(app)
        plugin = PluginManager.instance.getPlugin("account") as OmniPlugin
        // Drops a user that an earlier test left cached in the AccountApi singleton.
        AccountApi.instance.cacheLoggedInUser = null
        results.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Handlers are added once per JVM under the Probe class name; each appends the event name
        // and its data to results.
        if (EventManager.getEventList(Probe::class.java.name).isEmpty()) {
            listOf("project_account_success", "project_account_failure").forEach { event ->
                EventManager.add(Probe::class.java.name, event, "java.lang.Object") { _, data -> results += event to data }
            }
        }
        EventManager.getEventList(Probe::class.java.name).forEach { it.register(probe) }
        awaitThat { EventManager.getEventList(probe).all { it.flow.flow.subscriptionCount.value > 0 } }
        // Logins in the tests follow setUp at once, so setUp waits until fetchDeviceId has stored
        // a non-empty device id.
        awaitThat { SharePreferenceUtils.getDeviceId().isNotEmpty() }
    }

    @After
    fun tearDown() {
        EventManager.getEventList(probe).forEach { it.unregister() }
    }

    @Test
    fun loginWithoutLastUserLogsInAGuest() {
        // A new guest must have type 1, be UserDb's last logged-in user and be the cached user.
        val user = loginGuest()
        assertEquals(1, user.type)
        assertEquals(user.authUserId, runBlocking { UserDb().getLastLoggedInUser() }?.authUserId)
        assertEquals(user, AccountApi.instance.cacheLoggedInUser)
    }

    @Test
    fun loginOptionsOfferGuestAndEmail() {
        // The account screen that this call starts is then built by openAccountScreen.
        OmniAccountMainActivity.login(activity, 0)
        val main = openAccountScreen()
        val options = main.findViewById<RecyclerView>(R.id.omni_login_entry_fragment_account_options_recycler_view)
        // The email (sg) and guest options come last
        val sg = options.findViewHolderForAdapterPosition(options.adapter!!.itemCount - 2)!!.itemView
        // The option at position itemCount - 2 is clicked, and navigation must reach the email
        // login fragment.
        click(sg.findViewById(R.id.omni_account_option_item_layout_button))
        assertEquals(R.id.omni_email_login_fragment, main.navController().currentDestination?.id)
    }

    @Test
    fun emailLoginWithWrongPasswordShowsServerError() {
        // The account is created with Right123 directly on the backend; the UI login below types
        // Wrong123.
        register("player@example.com", "Right123")
        // accountType 2 opens the email login fragment directly, as the next assertion checks.
        plugin.login(activity, mapOf("accountType" to "2"))
        val main = openAccountScreen()
        assertEquals(R.id.omni_email_login_fragment, main.navController().currentDestination?.id)
        main.findViewById<OmniAccountInputWidget>(R.id.omni_email_login_fragment_username_input_widget).setContent("player@example.com")
        main.findViewById<OmniAccountInputWidget>(R.id.omni_email_login_fragment_password_input_widget).setContent("Wrong123")
        click(main.findViewById(R.id.omni_email_login_fragment_button))
        // The wrong password must bring up the toast for server error 1002, with nothing posted to
        // the project.
        awaitThat { ShadowToast.getTextOfLatestToast() == app.getString(R.string.omni_sg_account_server_error_1002) }
        assertTrue(results.isEmpty())
    }

    @Test
    fun lastUserInDatabaseLogsInSilently() {
        val first = loginGuest()
        results.clear()
        // With a stored last user and an empty map, a result must arrive on the bus without any
        // screen being driven.
        plugin.login(activity, mapOf())
        awaitThat { results.isNotEmpty() }
        val again = (results[0].second as AccountResult).user!!
        // The stored token is reused; a new guest login would have been given a new one
        assertEquals(first.authUserId, again.authUserId)
        assertEquals(first.tokenId, again.tokenId)

        // Asked for the stored user's own type, the stored token is reused too
        results.clear()
        // accountType 1 is the guest type that loginGuest produced.
        plugin.login(activity, mapOf("accountType" to "1"))
        awaitThat { results.isNotEmpty() }
        assertEquals(first.tokenId, (results[0].second as AccountResult).user!!.tokenId)
    }

    @Test
    fun resetPasswordWithTheMailedCodeThenLogInWithTheNewOne() {
        register("reset@example.com", "Right123")
        plugin.login(activity, mapOf("accountType" to "2"))
        val main = openAccountScreen()
        click(main.findViewById(R.id.omni_email_login_fragment_forget_password_tv))
        assertEquals(R.id.omni_reset_password_fragment, main.navController().currentDestination?.id)
        main.findViewById<OmniAccountInputWidget>(R.id.omni_reset_password_fragment_username_input_widget).setContent("reset@example.com")
        val getButton = main.findViewById<View>(R.id.omni_reset_password_fragment_get_button)
        click(getButton)
        // The get button turns disabled once the code has been requested, and only after that is
        // lastVerificationCode read.
        awaitThat { !getButton.isEnabled }
        main.findViewById<OmniAccountInputWidget>(R.id.omni_reset_password_fragment_code_input_widget)
            .setContent(backend.lastVerificationCode("reset@example.com")!!)
        click(main.findViewById(R.id.omni_reset_password_fragment_next_button))
        // A correct code reveals the password container inside the same fragment.
        awaitThat { main.findViewById<View>(R.id.omni_reset_password_fragment_reset_password_container).visibility == View.VISIBLE }
        main.findViewById<OmniAccountInputWidget>(R.id.omni_reset_password_fragment_password_input_widget).setContent("Better123")
        main.findViewById<OmniAccountInputWidget>(R.id.omni_reset_password_fragment_confirm_password_input_widget).setContent("Better123")
        click(main.findViewById(R.id.omni_reset_password_fragment_reset_button))
        // After the reset, navigation returns to the email login fragment.
        awaitThat { main.navController().currentDestination?.id == R.id.omni_email_login_fragment }
        // The code countdown goes on after the reset screen has closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // The new password must now log in and post project_account_success.
        main.findViewById<OmniAccountInputWidget>(R.id.omni_email_login_fragment_username_input_widget).setContent("reset@example.com")
        main.findViewById<OmniAccountInputWidget>(R.id.omni_email_login_fragment_password_input_widget).setContent("Better123")
        click(main.findViewById(R.id.omni_email_login_fragment_button))
        awaitThat { results.isNotEmpty() }
        assertEquals("project_account_success", results[0].first)
    }

    @Test
    fun logoutOfGuestWarnsBeforeLoggingOut() {
        loginGuest()
        results.clear()
        // Logging out a guest first shows an AlertDialog with the guest logout tips; its negative
        // button is the one that carries on with the logout.
        plugin.logout(activity)
        awaitThat { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.omni_sg_account_guest_account_logged_out_tips),
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitThat { results.isNotEmpty() }
        assertEquals(AccountResult.Type.LOGOUT, (results[0].second as AccountResult).type)
        // After logout, UserDb no longer reports a last logged-in user.
        assertNull(runBlocking { UserDb().getLastLoggedInUser() })
    }

    @Test
    fun accountCenterNavigatesToBindSwitchAndDelete() {
        loginGuest()
        plugin.openAccountCenter(activity)
        val main = openAccountScreen()
        val nav = main.navController()
        // Each entry is clicked from the account center and its destination checked; the back
        // stack is then popped and idled before the next click.
        click(main.findViewById(R.id.omni_account_center_entry_fragment_bind_account_relative_layout))
        assertEquals(R.id.omni_bind_entry_fragment, nav.currentDestination?.id)
        nav.popBackStack()
        idle()
        // A guest confirms a warning before switching
        click(main.findViewById(R.id.omni_account_center_entry_fragment_switch_account_relative_layout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.omni_switch_entry_fragment, nav.currentDestination?.id)
        nav.popBackStack()
        idle()
        click(main.findViewById(R.id.omni_account_center_entry_fragment_delete_account_relative_layout))
        assertEquals(R.id.omni_delete_account_entry_fragment, nav.currentDestination?.id)
        // Confirming the deletion finishes the account activity.
        click(main.findViewById(R.id.omni_delete_account_entry_fragment_confirm_button))
        awaitThat { main.isFinishing }
    }

    @Test
    fun cancelAccountReportsTheBackendsAnswer() {
        loginGuest()
        val answers = CopyOnWriteArrayList<Pair<Int, String>?>()
        val callback = object : ResponseCallback {
            override fun onSuccess() { answers += null }
            override fun onFailure(responseCode: Pair<Int, String>) { answers += responseCode }
        }
        // cancelAccount and the first cancelAccountClose succeed, each adding null; the second
        // close adds the backend's failure code and message unchanged.
        plugin.cancelAccount(activity, callback)
        awaitThat { answers.size == 1 }
        plugin.cancelAccountClose(activity, callback)
        awaitThat { answers.size == 2 }
        // Nothing is being deleted any more: the server refuses, and its answer is passed on
        plugin.cancelAccountClose(activity, callback)
        awaitThat { answers.size == 3 }
        assertEquals(listOf(null, null, 1001 to "account is not being deleted"), answers)
    }

    /**
     * Starts a login with no last user, waits for both a posted result and a cached user, and
     * returns the posted user. results must be empty beforehand, because the first entry is the
     * one read.
     */
    private fun loginGuest(): User {
        plugin.login(activity, mapOf())
        awaitThat { results.isNotEmpty() && AccountApi.instance.cacheLoggedInUser != null }
        val result = results[0]
        assertEquals("project_account_success", result.first)
        return (result.second as AccountResult).user!!
    }

    private fun register(email: String, password: String) {
        // The password is md5-hashed before it is sent, and the response is closed unread.
        val form = FormBody.Builder().add("email", email).add("password", password.md5()!!).build()
        OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/sg/account/email_register").post(form).build()).execute().close()
    }

    /**
     * Waits for the activity the plugin started and builds OmniAccountMainActivity from its
     * intent. The main looper is then idled so that work posted during setup runs.
     */
    private fun openAccountScreen(): OmniAccountMainActivity {
        awaitThat { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(OmniAccountMainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun OmniAccountMainActivity.navController() =
        (supportFragmentManager.findFragmentById(R.id.omni_account_nav_host_fragment) as NavHostFragment).navController

    /** Clicks through the views' shared debounce (one accepted click per 300 ms). */
    private fun click(view: View) {
        // 310 ms is just past the 300 ms window, so each click is accepted; idle then runs what
        // the click posted to the main looper.
        Thread.sleep(310)
        view.performClick()
        idle()
    }

    /**
     * Runs every task already due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
