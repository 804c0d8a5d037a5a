// Stand-in for the UC game SDK (not the vendor's code): the game parameters given to initSdk and the
// order a payment created.
package cn.gundam.sdk.shell.open

class ParamInfo {
    var gameId: Int = 0
    var orientation: String = ""
}

class OrderInfo(val orderId: String, val orderAmount: String)
