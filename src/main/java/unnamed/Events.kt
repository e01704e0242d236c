package unnamed

/** EventBus events. MainEvent.action: "login" after sign-in, "exit" to close the purchase screen. */
class MainEvent(val action: String)

class PayEvent(val action: String)

class PayNameEvent(val action: String, val name: String?)

class OrderUpdateEvent(val action: String, val money: String, val payWay: String, val goodsId: String?, val goodsName: String?, val goodsNum: Int)

class ReadStatusEvent(val action: String, val fileKey: String, val fileName: String, val path: String, val type: String, val position: Int)

class PptUnlockEvent
