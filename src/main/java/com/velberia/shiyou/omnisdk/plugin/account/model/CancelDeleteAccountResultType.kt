package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.core.entity.SGResult

/*
 * cancelDeleteAccount - SGResult<Any>
 */

class CancelDeleteAccountResultType : TypeToken<SGResult<Any>>()
