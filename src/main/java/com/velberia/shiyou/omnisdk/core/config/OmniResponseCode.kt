/*
 * Builds SDK response codes as (code, message) pairs. Each Code category carries a numeric base
 * and a message-resource prefix. invoke adds moduleId times 100 and the per-error value to that
 * base, then fetches the text through getErrorString with the category prefix. The named
 * properties wrap invoke with fixed values. Most are getters, so their message is looked up again
 * on every read, while unspecified is computed once when the object is first initialised.
 */
package com.velberia.shiyou.omnisdk.core.config

import com.velberia.shiyou.omnisdk.basic.getErrorString

object OmniResponseCode {
    /**
     * base sets the start of the category's numeric range and prefix selects the family of error
     * strings used for the message.
     */
    enum class Code(
        private val base: Int,
        private val prefix: String
    ) {
        CODE(0, "omni_state_code"),

        ACCOUNT_CODE(100000, "omni_state_account_code"), // 100000 - 199999

        PAY_CODE(200000, "omni_state_pay_code"),         // 200000 - 299999

        SOCIAL_CODE(300000, "omni_state_social_code"),   // 300000 - 399999

        AD_CODE(400000,"omni_state_ad_code");   // 400000 - 499999


        /**
         * Example: PAY_CODE.invoke(53) gives 200000 + 0 + 53 = 200053, and with moduleId 2 it
         * gives 200253. Module slots are 100 wide, so codeValue 501 with moduleId 0 yields the
         * same 501 as codeValue 1 with moduleId 5.
         */
        fun invoke(codeValue: Int, moduleId: Int = 0): Pair<Int, String> {
            val errorCode: Int = base + moduleId * 100 + codeValue
            val errorString = getErrorString(errorCode, prefix)
            return Pair(errorCode, errorString)
        }
    }


    /**
     * 常用通用错误码
     */
    val success: Pair<Int, String>
        get() = Code.CODE.invoke(0)


    /**
     * The general category has base 0, so these codes are the raw values: 400 here, then 501 and
     * 500 below.
     */
    val networkError: Pair<Int, String>
        get() = Code.CODE.invoke(400)


    val methodNoSupport: Pair<Int, String>
        get() = Code.CODE.invoke(501)



    val unknownError: Pair<Int, String>
        get() = Code.CODE.invoke(500)

    // 状态错误
    val unspecified: Pair<Int, String> = Code.CODE.invoke(999)


    /**
     * Account 登录相关错误码 100000 - 199999
     */

    val loginFailed: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(10) // 登录失败 请稍后重试

    /**
     * 100000 + 11 = 100011; the account codes sit in the 100000 range.
     */
    val loginNoPlugin: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(11) // 尚未集成登录插件

    val loginQuickDoubleClick: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(12) // 快速点击

    /**
     * 登出失败 请稍候重试
     */
    val logoutFailed: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(20) // 登出失败 请稍候重试


    val bindFailed: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(30) // 绑定失败 请稍候重试

    /**
     * Resolves to 100090.
     */
    val accountCancelled: Pair<Int, String>
        get() = Code.ACCOUNT_CODE.invoke(90)



    /**
     * Pay 支付相关错误码 200000 - 299999
     */

    /**
     * 支付成功
     */
    val paySuccess: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(0)


    val payConsumeSuccess: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(1)


    val payNotifyServiceFailed: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(2)


    val payProcessing: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(3)


    val payUnKnown: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(4)


    /**
     * 200000 + 10 = 200010; the pay values run from 0 up to 84 in the default module slot.
     */
    val payCancel: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(10)


    val payProductParameterError: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(11)


    val payQuickDoubleClick: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(12)


    val payOneOrderInPayment: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(13)




    val payNoPlugin: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(40)

    /**
     * 支付失败 请稍候重试
     */
    val payFailed: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(50)



    val payInitFailed: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(51)


    val payNoSupport: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(52)



    /**
     * Resolves to 200053.
     */
    val payCreateOrderFailed: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(53) // 订单生成失败


    val payOwned: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(54) // 已经拥有了不能重复购买

    val payError: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(55) // 支付失败

    val payCreateOrderNotLoggedIn: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(56) // 请先登录


    val paySignVerificationError: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(60)


    // 支付失败 该渠道暂不支持
    val payFailedProductNoSupport: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(80)



    // 支付失败 无该商品
    val payFailedNoProduct: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(81)


    // 支付失败 支付状态未定
    val payFailedPending: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(82)
    // 支付失败 内购状态未定
    val payFailedPurchaseUnknownState: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(83)
    /**
     * Resolves to 200084, the highest pay code defined here.
     */
    val payFailedRepeatSubscription: Pair<Int, String>
        get() = Code.PAY_CODE.invoke(84)

    /**
     * Social 社交相关错误码 300000 - 399999
     */

    // 分享失败
    val shareFailed: Pair<Int, String>
        get() = Code.SOCIAL_CODE.invoke(10)



    // 不支持的分享类型
    val shareTypeError: Pair<Int, String>
        get() = Code.SOCIAL_CODE.invoke(11)

    // 没有sdcard
    val shareFailedWithSdCard: Pair<Int, String>
        get() = Code.SOCIAL_CODE.invoke(15)




    /**
     * AD 广告相关错误码 400000 - 499999
     */

    // 加载广告错误
    val adFailedToLoadError: Pair<Int, String>
        get() = Code.AD_CODE.invoke(10)


    // 广告显示错误
    val adShownError: Pair<Int, String>
        get() = Code.AD_CODE.invoke(20)


}
