/*
 * Combines the lifecycle, account, pay, share, permission, action, ad, data-monitor and support
 * contracts into one interface. It adds a hook that turns a Product into a channel-specific extra
 * payment string, which may be null.
 */
package com.velberia.shiyou.omnisdk.core.channel

import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.interfaces.IAccount
import com.velberia.shiyou.omnisdk.core.interfaces.IAction
import com.velberia.shiyou.omnisdk.core.interfaces.IActivityLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IAd
import com.velberia.shiyou.omnisdk.core.interfaces.IApplicationLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IDataMonitor
import com.velberia.shiyou.omnisdk.core.interfaces.IPay
import com.velberia.shiyou.omnisdk.core.interfaces.IPermission
import com.velberia.shiyou.omnisdk.core.interfaces.IShare
import com.velberia.shiyou.omnisdk.core.interfaces.ISupported

interface IChannel : IApplicationLifeCycle, IActivityLifeCycle, IAccount, IPay, IShare, IPermission, IAction, IAd,
    IDataMonitor, ISupported {

     fun getChannelPayExtInfo(product: Product): String?

}
