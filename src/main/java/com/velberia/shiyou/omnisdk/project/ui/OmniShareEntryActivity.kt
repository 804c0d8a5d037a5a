/*
 * Shows a bottom-anchored share picker built from a platform list and a ShareParam read from the
 * intent bundle. onCreate trims, lowercases and drops blank entries, moves "system" to the end,
 * then either fails or calls initialize(), which shares at once for a single option or fills a
 * grid otherwise. share() hands the request to the ShareManager singleton, using its cached
 * activity and callback when both are still held. The error paths for invalid data, a tap on the
 * root view, the back key and share failures go through failedAndExit, which reports to the cached
 * callback, clears both caches and finishes.
 */
package com.velberia.shiyou.omnisdk.project.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.getDrawableId
import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.basic.getSafeBundleExtra
import com.velberia.shiyou.omnisdk.basic.getStringId
import com.velberia.shiyou.omnisdk.basic.view.BaseActivity
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.project.SdkProject
import com.velberia.shiyou.omnisdk.project.manager.ShareManager
import com.velberia.shiyou.omnisdk.project.utils.ActivityViewDelegate
import java.util.Locale

class OmniShareEntryActivity : BaseActivity() {

    private val TAG: String = "OmniShareEntryActivity# "

    /**
     * The same name inflates the content view and keys both view delegates, so the layout must
     * contain both views.
     */
    private val rootLayoutName = "omni_share_entry_activity"
    private val gridSpanCount = 4
    /**
     * Both delegated views are only read from initialize(), which runs after setContentView.
     */
    private val optionRecyclerView: RecyclerView by ActivityViewDelegate(rootLayoutName)
    private val rootView: ViewGroup by ActivityViewDelegate(rootLayoutName)

    /**
     * This is an exact, case-sensitive match; onCreate lowercases entries first, so an input of
     * "System" also matches.
     */
    private fun isSystemPlatform(platform: String): Boolean {
        return "system" == platform
    }

    /**
     * Normalized platform ids in display order, read by both the single-option shortcut and the
     * adapter; "system" is appended last when present.
     */
    private val platformOptions = mutableListOf<String>()

    private val shareOptionItemLayout = "omni_share_option_item_layout"
    private val itemLayoutId: Int by lazy({ shareOptionItemLayout.getLayoutId(baseContext) })
    /**
     * Ids are looked up from names built on the item layout name, e.g.
     * omni_share_option_item_layout_share_iv.
     */
    private val shareIvId: Int by lazy({ "${shareOptionItemLayout}_share_iv".getId(baseContext) })
    private val shareTvId: Int by lazy({ "${shareOptionItemLayout}_share_tv".getId(baseContext) })

    /**
     * share() dereferences this with !!, relying on onCreate calling initialize() only when it is
     * non-null.
     */
    private var currentShareParam: ShareParam? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(rootLayoutName.getLayoutId(this))
        // Zero decor padding, full width and bottom gravity make the window sit as a sheet along
        // the bottom edge.
        window.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.BOTTOM
        window.attributes = layoutParams

        setFinishOnTouchOutside(true)

        // If reading the extra throws, the failure is reported and onCreate returns before any
        // parsing.
        val bundle = try {
            intent.getSafeBundleExtra("share_bundle_key")
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            failedAndExit()
            return
        }

        // A missing bundle or list yields an empty list, which ends in failedAndExit below.
        val options = bundle?.getStringArrayList("share_platform_key") ?: emptyList()
        if (DEBUG_MODE) Log.i("OmniSDK=> $TAG", "platformOptions = $options")
        platformOptions.clear()
        var systemOption = ""
        // Example: ["Facebook ", "SYSTEM", "  ", "line"] becomes ["facebook", "line", "system"].
        // Repeated "system" entries collapse into one; other duplicates are kept.
        options.forEach {
            if (!it.trim().isBlank()) {
                val opt = it.trim().lowercase(Locale.US)
                if (isSystemPlatform(opt)) {
                    systemOption = opt
                } else {
                    platformOptions.add(opt)
                }
            }
        }
        if (!systemOption.isBlank()) platformOptions.add(systemOption)

        // The safe cast gives null for a missing value or one of another type.
        currentShareParam = bundle?.getSerializable("share_param_key") as? ShareParam
        if (DEBUG_MODE) Log.i("OmniSDK=> $TAG", "currentShareParam = $currentShareParam")
        if ((platformOptions.size == 0) || (currentShareParam == null)) {
            // 无效数据
            failedAndExit()
        } else initialize()
    }

    private fun initialize() {
        // With one option, the picker stays hidden and the share starts immediately.
        if (platformOptions.size == 1) {
            rootView.visibility = View.GONE
            share(platformOptions.first())
        } else {
            rootView.visibility = View.VISIBLE
            // A tap on the root view counts as a cancellation and is reported with the default
            // share-failed code.
            rootView.setOnClickListener {
                failedAndExit()
            }
            optionRecyclerView.layoutManager = GridLayoutManager(this, gridSpanCount)
            optionRecyclerView.adapter = PlatformOptionsAdapter()
            optionRecyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    private inner class PlatformOptionsAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(baseContext).inflate(itemLayoutId, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val platform = platformOptions[position]
            // The system entry uses a fixed icon. Others look up omni_<platform>_account_icon,
            // e.g. omni_line_account_icon, and leave the image unset when the id is not positive.
            if (isSystemPlatform(platform)) {
                holder.shareOptionIv.setImageResource("omni_system_share_icon".getDrawableId(baseContext))
            } else {
                val drawableId = "omni_${platform}_account_icon".getDrawableId(baseContext)
                if (drawableId > 0) {
                    holder.shareOptionIv.setImageResource(drawableId)
                }
            }

            // Only the icon is clickable; the label is not.
            holder.shareOptionIv.setOnClickListener {
                share(platform)
            }

            // The label comes from omni_share_with_<platform>_text, falling back to the id with
            // its first letter capitalized, e.g. "twitter" gives "Twitter".
            val strId = "omni_share_with_${platform}_text".getStringId(baseContext)
            if (strId > 0) holder.shareOptionTv.setText(strId)
            else holder.shareOptionTv.text = platform.toFirstUpperCase()
        }

        override fun getItemCount(): Int {
            return platformOptions.size
        }

        /**
         * Returning the position makes each row its own view type, so a holder is only rebound to
         * the position it was created for.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The casts throw if the item layout lacks either view.
         */
        val shareOptionIv = view.findViewById<View>(shareIvId) as ImageView
        val shareOptionTv = view.findViewById<View>(shareTvId) as TextView
    }

    /**
     * With both a cached activity and a cached callback, the share runs on that activity with that
     * callback, and the caches are cleared before finishing without waiting for a result.
     * Otherwise this activity hosts the share and forwards the outcome itself.
     */
    private fun share(platform: String) {
        val activity: Activity? = ShareManager.getInstance().cacheActivity?.get()
        val callback: ResponseCallback? = ShareManager.getInstance().cacheCallback?.get()
        if (activity != null && callback != null) {
            ShareManager.getInstance().share(activity, platform, currentShareParam!!, callback)
            ShareManager.getInstance().cacheActivity?.clear()
            ShareManager.getInstance().cacheCallback?.clear()
            finish()
        } else {
            ShareManager.getInstance().share(this, platform, currentShareParam!!, object : ResponseCallback {
                override fun onSuccess() {
                    // In this branch the cached callback may still exist even though the activity
                    // did not, so success is forwarded to it if it is present.
                    ShareManager.getInstance().cacheCallback?.get()?.onSuccess()
                    ShareManager.getInstance().cacheCallback?.clear()
                    finish()
                }

                override fun onFailure(responseCode: Pair<Int, String>) {
                    failedAndExit(responseCode)
                }
            })
        }
    }

    /**
     * Defaults to the generic share-failed code; share failures pass on the code they received.
     */
    private fun failedAndExit(responseCode: Pair<Int, String> = OmniResponseCode.shareFailed) {
        if (DEBUG_MODE) Log.e("OmniSDK=> $TAG", "failedAndExit(...) called, $responseCode")
        ShareManager.getInstance().cacheCallback?.get()?.onFailure(responseCode)
        ShareManager.getInstance().cacheCallback?.clear()
        ShareManager.getInstance().cacheActivity?.clear()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and reported as a failure instead of just closing.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            failedAndExit()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Callers pass only non-blank platform ids; an empty string would make get(0) throw.
     */
    private fun String.toFirstUpperCase(): String = StringBuilder(this).apply { replace(0, 1, "${get(0).uppercaseChar()}") }.toString()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to SdkProject because this activity may itself be the host passed
        // to ShareManager.share.
        SdkProject.getInstance().onActivityResult(this, requestCode, resultCode, data)
    }
}
