/*
 * Drives SdkProject under Robolectric against a UnityPlayerActivity built fresh for each test, and
 * checks the exit, pay, browser, share and emulator-check flows by what they show, start or pass
 * back. Each test watches a different output: the exit dialog through ShadowAlertDialog, pay
 * failures through OmniBus events collected for Probe, started activities through the activity's
 * shadow, and callback answers gathered in lists. SdkProject, ChannelManager, EventManager,
 * OmniBus and ShareManager are singletons shared across the JVM, so the exit test restores the
 * channel and the pay test unregisters Probe in finally blocks. Idling the main looper after a
 * build or a click lets posted work run before the asserts.
 */
package com.velberia.shiyou.omnisdk.project

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.solvivex.dgame.awaitThat
import com.unity3d.player.UnityPlayerActivity
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.project.manager.AccountManager
import com.velberia.shiyou.omnisdk.project.manager.ShareManager
import com.velberia.shiyou.omnisdk.project.ui.BrowserActivity
import com.velberia.shiyou.omnisdk.project.ui.OmniShareEntryActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkProjectTest {

    /** Hears the pay results the SDK sends towards the game. */
    class Probe

    /**
     * The same singleton serves every test, so any state it keeps carries over from test to test.
     */
    private val project = SdkProject.instance
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Set before the activity is built, so SDK code run while the activity is created can
        // already reach the application context.
        ApplicationContextProvider.autoContext = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    }

    @Test
    fun exitWithoutChannelShowsTheSdkDialog() {
        // Another test class in this JVM may have loaded the uc channel: take it away for this test.
        val field = ChannelManager::class.java.getDeclaredField("channel").apply { isAccessible = true }
        // Kept so the finally block can put back whatever channel was loaded, which may be null.
        val channel = field.get(ChannelManager.instance)
        field.set(ChannelManager.instance, null)
        try {
            val answers = mutableListOf<Boolean>()
            // With true the answer comes back at once as true and no dialog is involved.
            project.onExit(activity, { answers += it }, true)
            assertEquals(listOf(true), answers)

            // With false the SDK's own dialog is shown and the callback waits: the list stays
            // [true] until the positive button is clicked and the looper is idled, then false is
            // added.
            project.onExit(activity, { answers += it }, false)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Exit", shadowOf(dialog).title.toString())
            assertEquals(listOf(true), answers)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(true, false), answers)
        } finally {
            // Restored even when an assert fails, so later tests in the same JVM see the channel
            // as it was.
            field.set(ChannelManager.instance, channel)
        }
    }

    @Test
    fun payRefusesBadProductAndLoggedOutCaller() {
        val results = CopyOnWriteArrayList<PayResult>()
        val probe = Probe()
        // EventManager keeps its list for the whole JVM, so the handler is added only once even if
        // this test runs again in the same process.
        if (EventManager.getEventList(Probe::class.java.name).isEmpty()) {
            EventManager.add(Probe::class.java.name, "api_pay_failure", PayResult::class.java.name) { _, r -> results += r as PayResult }
        }
        OmniBus.register(probe)
        // Waits until every Probe event flow has a collector, so the failures sent below are not
        // emitted before anything is listening.
        awaitThat { EventManager.getEventList(probe).all { it.flow.flow.subscriptionCount.value > 0 } }
        // Logging out first makes the second pay, whose product is valid, fail on the login check
        // instead.
        AccountManager.instance.onChannelAccountLogout(false)
        try {
            // An amount of 0.0 is expected to be refused as a product parameter error before any
            // login check.
            project.pay(activity, Product(productId = "gem_1", payAmount = 0.0, gameTradeNo = "G-1"))
            awaitThat { results.size == 1 }
            // An amount of 6.0 passes the product check, so the failure is
            // payCreateOrderNotLoggedIn, and the result still carries the order with game trade
            // number G-2.
            project.pay(activity, Product(productId = "gem_1", payAmount = 6.0, gameTradeNo = "G-2"))
            awaitThat { results.size == 2 }
        } finally {
            OmniBus.unregister(probe)
        }
        assertEquals(OmniResponseCode.payProductParameterError.first, results[0].sdkCodeMsg.first)
        assertEquals(OmniResponseCode.payCreateOrderNotLoggedIn.first, results[1].sdkCodeMsg.first)
        assertEquals("G-2", results[1].order?.gameTradeNo)
    }

    @Test
    fun openBrowserActivityShowsTheWebView() {
        val intent = Intent()
            .putExtra(BrowserConfigData.urlKey, "https://omni-api.invalid/notice")
            .putExtra(BrowserConfigData.customParamsKey, """{"topTitle":"Notice","toolbarLocation":1,"showClose":true}""")
        project.openBrowserActivity(activity, intent)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)
        // The started intent is replayed into a real BrowserActivity so its views can be checked;
        // the idle lets the page load and the title and close settings apply.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = browser.findViewById<WebView>(R.id.omni_browser_webview_activity_webview)
        assertEquals("https://omni-api.invalid/notice", shadowOf(webView).lastLoadedUrl)
        assertEquals("Notice", browser.findViewById<TextView>(R.id.omni_browser_webview_activity_top_title_tv).text.toString())
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.omni_browser_webview_activity_close_iv).visibility)

        // Or the default browser through custom tabs, with a share button
        val tabs = Intent()
            .putExtra(BrowserConfigData.urlKey, "https://omni-api.invalid/notice")
            .putExtra(BrowserConfigData.customParamsKey, """{"defaultBrowser":true,"showShare":true}""")
        // The defaultBrowser flag skips BrowserActivity: an ACTION_VIEW custom-tabs intent for the
        // same URL is started instead, and showShare adds an action button whose PendingIntent
        // must be immutable.
        project.openBrowserActivity(activity, tabs)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://omni-api.invalid/notice", view.dataString)
        val share = view.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)!!
        assertTrue(share.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT, PendingIntent::class.java)!!.isImmutable)
    }

    @Test
    fun shareOpensTheShareScreenAndSharesThroughTheSystem() {
        val answers = mutableListOf<Any>()
        val callback = object : ResponseCallback {
            override fun onSuccess() { answers += "success" }
            override fun onFailure(result: Pair<Int, String>) { answers += result }
        }
        // "system,other" gives two cells (tapShareOption checks the count is 2).
        project.share(activity, "system,other", ShareParam(title = "Join", content = "Play with me"), callback)

        // "system" is always the last cell
        val entry = tapShareOption(1)
        // Tapping the system cell opens the platform chooser, reports success once and finishes
        // the share screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf<Any>("success"), answers)
        assertTrue(entry.isFinishing)

        // With the game's activity gone, the share screen shares itself and still tells the game
        project.share(activity, "system,other", ShareParam(title = "Join", content = "Play with me"), callback)
        // Clearing the cached game activity makes the share screen act on its own; tapping "other"
        // at position 0 is then expected to report shareTypeError.
        ShareManager.getInstance().cacheActivity?.clear()
        tapShareOption(0)
        project.share(activity, "system,other", ShareParam(title = "Join", content = "Play with me"), callback)
        ShareManager.getInstance().cacheActivity?.clear()
        // The system cell still reports success even without the game's activity, giving the final
        // list of success, shareTypeError, success.
        tapShareOption(1)
        assertEquals(listOf("success", OmniResponseCode.shareTypeError, "success"), answers)
    }

    /**
     * Takes the share screen the last share call started, builds it, and clicks the share icon in
     * the cell at the given adapter position.
     */
    private fun tapShareOption(position: Int): OmniShareEntryActivity {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OmniShareEntryActivity::class.java.name, started.component?.className)
        val entry = Robolectric.buildActivity(OmniShareEntryActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val options = entry.findViewById<RecyclerView>(getId("omni_share_entry_activity_option_recycler_view"))
        assertEquals(2, options.adapter?.itemCount)
        // RecyclerView creates its view holders only during layout, so without this measure and
        // layout pass findViewHolderForAdapterPosition would return null.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1080, options.measuredHeight)
        options.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<View>(getId("omni_share_option_item_layout_share_iv")).performClick()
        return entry
    }

    @Test
    fun checkIsEmulatorAnswersThroughItsCallback() {
        val answers = mutableListOf<Boolean>()
        // Each call both returns the answer and passes it to the callback: the argument 1 gives
        // true and 100 gives false, in that order in the list.
        assertTrue(project.checkIsEmulator(activity, { isEmulator, _ -> answers += isEmulator }, 1))
        assertEquals(false, project.checkIsEmulator(activity, { isEmulator, _ -> answers += isEmulator }, 100))
        assertEquals(listOf(true, false), answers)
    }

    /**
     * Looks the id up by name in the app's resources at run time; getIdentifier gives 0 for a name
     * that does not exist, and findViewById then finds no view.
     */
    private fun getId(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
}
