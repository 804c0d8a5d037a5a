package com.velberia.shiyou.omnisdk.channel.uc

import com.velberia.shiyou.omnisdk.basic.toSafeInt
import com.velberia.shiyou.omnisdk.core.config.SDKInfo

/**
 * The UC game id from the project config (`uc_game_id`); 0 when it is missing or not a number.
 */
fun getUcGameId(): Int = SDKInfo.getValue("uc_game_id").toSafeInt(0)

/**
 * The game's screen orientation for UC from the project config (`uc_game_orientation`).
 */
fun getUcGameOrientation(): String = SDKInfo.getValue("uc_game_orientation")
