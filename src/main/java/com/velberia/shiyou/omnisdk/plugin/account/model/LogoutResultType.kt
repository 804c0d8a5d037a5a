/*
 * Keeps the full generic type SGResult<Any> for Gson to parse logout replies.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.core.entity.SGResult

internal class LogoutResultType: TypeToken<SGResult<Any>>()
