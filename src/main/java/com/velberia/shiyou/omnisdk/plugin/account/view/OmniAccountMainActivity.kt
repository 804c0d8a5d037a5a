/*
 * Hosts the account flows (login, bind, switch, delete account, cancel delete, account center) in
 * one activity whose content is a navigation host. Companion functions launch it with an "action"
 * extra, plus a type integer for login, bind and switch. onCreate inflates the layout, reads the
 * action and loads the matching navigation graph, passing the type as a start argument. A missing
 * or unknown action, or an exception while doing this, finishes the activity. Activity results are
 * forwarded to the host's child fragments, and the back key is consumed on both key down and key
 * up.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.velberia.shiyou.omnisdk.basic.RIdUtils
import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.basic.getSafeIntExtra
import com.velberia.shiyou.omnisdk.basic.getSafeStringExtra
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.view.BaseActivity

class OmniAccountMainActivity : BaseActivity() {

    /**
     * Set once from the launching intent in onCreate; executeAction picks the graph from it.
     */
    private var action: String? = null

    /**
     * Assigned in init, which must run before any do* method uses it, or the lateinit access
     * throws.
     */
    private lateinit var navController: NavController

    /**
     * Also read by onActivityResult to reach the fragments the graph has shown.
     */
    private lateinit var navHostFragment: NavHostFragment

    private val TAG = "OmniAccountMainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init is called outside the try, so a failure inflating the layout or finding the host
        // fragment is not caught here.
        init()
        try {
            intent.run {
                // The label is needed because inside intent.run a bare action would resolve to the
                // Intent's own action property, not this field.
                this@OmniAccountMainActivity.action = getSafeStringExtra("action")
            }
            executeAction()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            // Any exception while reading the extra or setting a graph closes the activity.
            this.finish()
        }
    }

    private fun init() {
        // Layout and view ids are looked up by resource name at runtime rather than through
        // generated R fields.
        setContentView(getLayoutId("omni_account_main_activity", baseContext))
        // The cast fails if the id finds no fragment or a fragment of another type.
        navHostFragment =
            supportFragmentManager.findFragmentById(getId("omni_account_nav_host_fragment", baseContext)) as NavHostFragment
        navController = navHostFragment.navController
    }

    private fun executeAction() {
        // Matching is exact and case-sensitive; a null action also falls to the else branch.
        when (action) {
            "login" -> {
                doLogin()
            }
            "bind" -> {
                doBind()
            }
            "switch" -> {
                doSwitch()
            }
            "delete_account" -> {
                doDeleteAccount()
            }
            "cancel_delete_account" -> {
                doCancelDeleteAccount()
            }
            "user_center" -> {
                doUserCenter()
            }
            else -> {
                finish()
            }
        }
    }

    private fun doLogin() {
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_login_nav_graph"),
            Bundle().apply {
                // For example, login(context, 2) stores loginType 2 in the intent, and the graph
                // receives loginType 2 as its start argument; a missing extra becomes 0.
                putInt("loginType", intent.getSafeIntExtra("loginType", 0))
            }
        )
    }

    private fun doBind() {
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_bind_nav_graph"),
            Bundle().apply {
                putInt("bindType", intent.getSafeIntExtra("bindType", 0))
            }
        )
    }

    private fun doSwitch() {
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_switch_nav_graph"),
            Bundle().apply {
                putInt("switchType", intent.getSafeIntExtra("switchType", 0))
            }
        )
    }

    private fun doDeleteAccount() {
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_delete_account_nav_graph"), null
        )
    }

    private fun doCancelDeleteAccount() {
        // Loads the same graph as doDeleteAccount, also with no start arguments.
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_delete_account_nav_graph"), null
        )
    }

    private fun doUserCenter() {
        navController.setGraph(
            RIdUtils.getNavigationId(baseContext, "omni_account_center_nav_graph"), null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each fragment receives every result whatever its request code, so each must check
        // requestCode itself.
        navHostFragment.childFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so the default back handling never runs; all other
        // keys go to the superclass.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            //自己处理了回退
            return true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            //自己处理了回退
            return true
        } else super.onKeyUp(keyCode, event)
    }

    companion object {
        /**
         * The action string put here must match a branch in executeAction, and the type travels
         * under the key that doLogin reads.
         */
        fun login(context: Context, type: Int) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start Login Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "login")
                putExtra("loginType", type)
            })
        }

        fun bind(context: Context, type: Int) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start Bind Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "bind")
                putExtra("bindType", type)
            })
        }

        fun switch(context: Context, type: Int) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start Switch Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "switch")
                putExtra("switchType", type)
            })
        }

        fun deleteAccount(context: Context) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start deleteAccount Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "delete_account")
            })
        }

        fun cancelDeleteAccount(context: Context) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start cancelDeleteAccount Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "cancel_delete_account")
            })
        }

        fun openAccountCenter(context: Context) {
            if (DEBUG_MODE) Log.d("OmniSDK=> OmniAccountMainActivity", "Start userCenter Process")
            startSafeActivity(context, Intent(context, OmniAccountMainActivity::class.java).apply {
                putExtra("action", "user_center")
            })
        }
    }
}
