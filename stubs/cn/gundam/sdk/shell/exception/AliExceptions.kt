// Stand-in for the UC game SDK (not the vendor's code): what UCGameSdk throws when used before initSdk
// or without an activity.
package cn.gundam.sdk.shell.exception

class AliNotInitException : Exception("UC game SDK used before initSdk")

class AliLackActivityException : Exception("UC game SDK called without an activity")
