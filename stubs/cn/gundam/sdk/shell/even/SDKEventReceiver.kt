// Stand-in for the UC game SDK (not the vendor's code): the base of a game's event receiver and the
// annotation that marks its handlers. UCGameSdk calls the methods marked @Subscribe(event = N).
package cn.gundam.sdk.shell.even

abstract class SDKEventReceiver

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe(val event: Int)
