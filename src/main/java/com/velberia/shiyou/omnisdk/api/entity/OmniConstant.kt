package com.velberia.shiyou.omnisdk.api.entity

import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode

object OmniConstant {
    object ResultCode {
        /**
         * The SDK code of a cancelled account action (AccountManager posts it as a failure).
         */
        @JvmField
        val accountCancelled: Int = OmniResponseCode.accountCancelled.first
    }
}
