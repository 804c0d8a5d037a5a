package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.core.entity.SGResult

/*
 * deleteAccount - SGResult<Any>
 */

class DeleteAccountResultType : TypeToken<SGResult<Any>>()
