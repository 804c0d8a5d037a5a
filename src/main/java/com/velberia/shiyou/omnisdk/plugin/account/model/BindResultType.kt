package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult

/*
 * bindWithThirdPartyAccount - SGResult<LoginResult>
 */

class BindResultType : TypeToken<SGResult<LoginResult>>()
