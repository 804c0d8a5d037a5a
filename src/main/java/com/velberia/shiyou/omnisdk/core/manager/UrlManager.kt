/*
 * UrlManager is one shared instance holding an SdkUrl tree of three groups (account, pay,
 * function) whose fields are mutable strings. Every field is the empty string until initUrls runs,
 * and initUrls fills all of them in one pass by joining the trimmed base address, a region segment
 * ("sg" or "xg") and a fixed path. Calling either init again overwrites every field in place. Only
 * bindThirdPartyAccount keeps the placeholder, and callers fill it with populated().
 */
package com.velberia.shiyou.omnisdk.core.manager

import com.velberia.shiyou.omnisdk.core.config.SDKInfo

/**
 * Holds every backend URL of the SDK. The URLs are built by initSGUrls()/initXGUrls() (InitManager
 * calls one after the config is loaded) from the config's base address setting "omni_api_base".
 * Templates used with [populated] carry the placeholder [PLACEHOLDER].
 */
class UrlManager {
    companion object {
        const val PLACEHOLDER = "{type}"
        val instance: UrlManager = UrlManager()
        /**
         * The property instance already compiles to a getInstance() getter on the companion, so
         * this function is renamed for the JVM to avoid a clashing signature.
         */
        @JvmName("instance") fun getInstance() = instance
    }

    val sdkUrl: SdkUrl = SdkUrl()

    fun initSGUrls() = initUrls("sg")

    fun initXGUrls() = initUrls("xg")

    private fun initUrls(region: String) {
        // trimEnd drops trailing slashes so the join never doubles one: a base of "api/" and
        // region "sg" give "api/sg", not "api//sg".
        val base = "${SDKInfo.getValue("omni_api_base").trimEnd('/')}/$region"
        with(sdkUrl.account) {
            deviceBoundState = "$base/account/device_bound_state"
            guestLogin = "$base/account/guest_login"
            userInfo = "$base/account/user_info"
            emailAccountReg = "$base/account/email_register"
            emailAccountLogin = "$base/account/email_login"
            channelAccountLogin = "$base/account/channel_login"
            getVerificationCode = "$base/account/get_verification_code"
            checkVerificationCode = "$base/account/check_verification_code"
            resetPassword = "$base/account/reset_password"
            bindEmailAccount = "$base/account/bind_email"
            // The placeholder stays in the stored string: populated(value) turns
            // ".../account/bind/{type}" into ".../account/bind/value".
            bindThirdPartyAccount = "$base/account/bind/$PLACEHOLDER"
            logout = "$base/account/logout"
            deleteAccount = "$base/account/delete"
            cancelDeleteAccount = "$base/account/cancel_delete"
        }
        with(sdkUrl.pay) {
            order = "$base/pay/order"
            channelPayNotify = "$base/pay/channel_pay_notify"
            saveChannelOrderId = "$base/pay/save_channel_order_id"
        }
        with(sdkUrl.function) {
            channelParams = "$base/function/channel_params"
            crash = "$base/function/crash"
            dataSwitch = "$base/function/data_switch"
        }
    }
}

/**
 * The groups are vals created once, so a reference to sdkUrl.account taken before init sees the
 * filled fields afterwards.
 */
class SdkUrl {
    val account = AccountUrl()
    val pay = PayUrl()
    val function = FunctionUrl()
}

class AccountUrl {
    var deviceBoundState = ""
    var guestLogin = ""
    var userInfo = ""
    var emailAccountReg = ""
    var emailAccountLogin = ""
    var channelAccountLogin = ""
    var getVerificationCode = ""
    var checkVerificationCode = ""
    var resetPassword = ""
    var bindEmailAccount = ""
    var bindThirdPartyAccount = ""
    var logout = ""
    var deleteAccount = ""
    var cancelDeleteAccount = ""
}

class PayUrl {
    var order = ""
    var channelPayNotify = ""
    var saveChannelOrderId = ""
}

class FunctionUrl {
    var channelParams = ""
    var crash = ""
    var dataSwitch = ""
}

/** Fills the placeholder of a URL template with [value]. */
fun String.populated(value: String): String = replace(UrlManager.PLACEHOLDER, value)

/**
 * Renamed for the JVM because the extension above also compiles to a static populated(String,
 * String), which would clash with this overload.
 */
@JvmName("populatedTemplate")
fun populated(template: String, value: String): String = template.populated(value)
