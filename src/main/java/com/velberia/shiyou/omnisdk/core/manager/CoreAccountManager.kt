package com.velberia.shiyou.omnisdk.core.manager

import com.velberia.shiyou.omnisdk.core.entity.User

/**
 * The logged-in user as the core layer sees it; AccountManager keeps it in step with its own copy.
 */
class CoreAccountManager private constructor() {

    @Volatile
    var user: User? = null

    companion object {
        private val instance = CoreAccountManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
