package com.velberia.shiyou.omnisdk.basic.network.interfaces

import okhttp3.Interceptor

// 标记接口: HttpClient 把它作为网络拦截器(addNetworkInterceptor)加入, 其余拦截器作为应用拦截器
interface NetworkInterceptor : Interceptor
