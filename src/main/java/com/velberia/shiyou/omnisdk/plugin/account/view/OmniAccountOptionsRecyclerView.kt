/*
 * Shows a scrolling list of account options for the login, bind or switch flow. Calling initialize
 * sets the action and the click listener, then rebuilds the option list and attaches a vertical
 * layout manager and adapter, so nothing is shown until it is called. The options come from the
 * channel config, then from the plugin manager's account plugins, and, for login only, the sg
 * email and guest entries. The adapter draws each option's icon, colours and button, and a tap
 * passes the option's type to the listener. onMeasure caps the height at a fixed number of rows.
 */
package com.velberia.shiyou.omnisdk.plugin.account.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velberia.shiyou.omnisdk.basic.getDimen
import com.velberia.shiyou.omnisdk.basic.getId
import com.velberia.shiyou.omnisdk.basic.getInt
import com.velberia.shiyou.omnisdk.basic.getLayoutId
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.OmniAccountOption
import com.velberia.shiyou.omnisdk.plugin.account.OmniLoginType
import com.velberia.shiyou.omnisdk.plugin.account.setAction
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil

internal class OmniAccountOptionsRecyclerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attributeSet, defStyleAttr) {

    companion object {
        const val PREFIX = "omni_account_options_recycler_view"
        const val ACCOUNT_OPTION_ITEM_LAYOUT = "omni_account_option_item_layout"
        const val TAG = "OmniAccountOptionsRecyclerView# "
    }

    enum class Action {
        LOGIN,
        BIND,
        SWITCH
    }

    private val accountOptionItemLayoutId = getLayoutId(ACCOUNT_OPTION_ITEM_LAYOUT, context)
    private val accountOptions = mutableListOf<OmniAccountOption>()
    private val maxOptionCount = getInt("${PREFIX}_max_count", context)
    private val optionHeight = getDimen("${PREFIX}_option_item_height", context)
    /**
     * The height cap allows maxOptionCount rows plus 65% of one more, truncated to whole pixels;
     * with 3 rows of 100 px the cap is (3.65 × 100) = 365 px.
     */
    private val maxHeight = ((maxOptionCount + 0.65) * optionHeight).toInt()
    /**
     * Stays LOGIN until initialize sets it.
     */
    private var currentAction = Action.LOGIN
    var accountOptionClickListener: AccountOptionListener? = null

    /**
     * currentAction must be set before initAccountOptions, because createAccountOption and the
     * login-only extras read it.
     */
    fun initialize(action: Action, accountOptionListener: AccountOptionListener) {
        currentAction = action
        accountOptionClickListener = accountOptionListener
        initAccountOptions()
        layoutManager = LinearLayoutManager(context)
        adapter = AccountOptionsAdapter()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Clearing first means a repeated initialize call rebuilds the list instead of adding
     * duplicates. The order of entries is the channel option, then the plugins in the map's
     * iteration order, then sg and guest.
     */
    private fun initAccountOptions() {
        accountOptions.clear()
        if (ConfigUtil.channelSupportAccountFunction) {
            accountOptions.add(
                createAccountOption(
                    ConfigUtil.currentChannelAccountType,
                    ConfigUtil.currentChannelModuleName
                )
            )
        }
        // Each map key is used as the module name, and the first value of its pair is used as the
        // account type.
        PluginManager.getInstance().accountPlugins.forEach { (name, pair) ->
            accountOptions.add(createAccountOption(pair.first, name))
        }
        if (currentAction == Action.LOGIN) {
            if (ConfigUtil.getSgAvailable()) {
                accountOptions.add(createAccountOption(OmniLoginType.EMAIL, "sg"))
            }
            if (ConfigUtil.getGuestAvailable()) {
                accountOptions.add(createAccountOption(OmniLoginType.GUEST, "guest"))
            }
        }
    }

    /**
     * 根据帐号类型获取模块名称
     */
    fun getModuleNameByType(accountType: Int): String =
        accountOptions.firstOrNull { it.type == accountType }?.accountModuleName ?: ""

    /**
     * The three branches differ only in the third argument, which is the lowercased action name:
     * "login", "switch" or "bind".
     */
    private fun createAccountOption(type: Int, accountModuleName: String): OmniAccountOption {
        return when (currentAction) {
            Action.LOGIN -> OmniAccountOption(context, type, Action.LOGIN.name.lowercase(), accountModuleName)
            Action.SWITCH -> OmniAccountOption(context, type, Action.SWITCH.name.lowercase(), accountModuleName)
            Action.BIND -> OmniAccountOption(context, type, Action.BIND.name.lowercase(), accountModuleName)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The AT_MOST spec replaces the parent's height constraint, so the list can shrink to fit
        // a few items but never grows beyond maxHeight.
        val height = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, height)
    }

    /**
     * The adapter is inner, so it reads the view's live accountOptions and currentAction.
     */
    private inner class AccountOptionsAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView =
                LayoutInflater.from(context).inflate(accountOptionItemLayoutId, parent, false)
            return ViewHolder(context, itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val option = accountOptions[position]
            holder.iconIv.setImageDrawable(option.iconImage)
            holder.optionContainer.setBackgroundColor(option.iconContainerBgColor)
            holder.imageView.setImageDrawable(option.iconBgImage)
            // Button text is set only for SWITCH and BIND. In LOGIN the button keeps the text from
            // the layout.
            holder.button.also {
                if (currentAction == Action.SWITCH) {
                    it.text = option.buttonText
                } else if (currentAction == Action.BIND) {
                    it.text = option.buttonText
                }
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, option.buttonTextSize)
                it.setTextColor(option.buttonTextColor)
                // Each bind captures its own option, so a tap reports the type of the row that was
                // tapped.
                it.setAction {
                    accountOptionClickListener?.onAccountOptionClicked(option.type)
                }
            }
        }

        override fun getItemCount(): Int {
            return accountOptions.size
        }

        /**
         * The account type is used as the view type, so holders are pooled per type.
         * onCreateViewHolder ignores it and inflates the same layout for every type.
         */
        override fun getItemViewType(position: Int): Int {
            return accountOptions[position].type
        }

    }

    /**
     * Child views are found by resource names built from the item-layout prefix. The non-null
     * casts fail if the layout lacks one of these ids.
     */
    private class ViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view) {
        val iconIv = view.findViewById<View>(getId(iconIvId, context)) as ImageView
        val optionContainer = view.findViewById<View>(getId(optionContainerId, context)) as ViewGroup
        val button = view.findViewById<View>(getId(buttonId, context)) as TextView
        val imageView = view.findViewById<View>(getId(ImageViewId, context)) as ImageView

        companion object {
            const val iconIvId = "${ACCOUNT_OPTION_ITEM_LAYOUT}_icon_iv"
            const val ImageViewId = "${ACCOUNT_OPTION_ITEM_LAYOUT}_imageview"
            const val optionContainerId = "${ACCOUNT_OPTION_ITEM_LAYOUT}_option_container"
            const val buttonId = "${ACCOUNT_OPTION_ITEM_LAYOUT}_button"
        }
    }

    /**
     * Declared as a fun interface, so callers can pass a lambda to initialize.
     */
    fun interface AccountOptionListener {
        /**
         * 登录/切换/绑定帐号选择器中点击选择某个帐号
         * @param accountType 所选帐号对应的 AccountType
         */
        fun onAccountOptionClicked(accountType: Int)
    }
}
