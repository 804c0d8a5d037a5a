package com.velberia.shiyou.omnisdk.basic.exception

// 以异常形式上报的数据埋点
class DataEventException(message: String) : Exception(message)
