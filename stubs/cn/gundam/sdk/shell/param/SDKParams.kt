// Stand-in for the UC game SDK (not the vendor's code): the key/value parameters passed to UCGameSdk.
package cn.gundam.sdk.shell.param

class SDKParams : HashMap<String, Any?>()
