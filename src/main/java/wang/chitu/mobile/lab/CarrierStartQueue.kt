/*
 * Holds pending start requests by id. Each request settles at most once, because settle removes it
 * before calling complete.
 */
package wang.chitu.mobile.lab

// 固定容量、保持登记顺序的启动请求表；已满时拒绝登记。
internal class CarrierStartQueue<T>(private val capacity: Int = 4) {
    data class Request<T>(val owner: String, val value: T, val complete: (Outcome) -> Unit)
    enum class Outcome { STARTED, CANCELLED, EXPIRED, FAILED }

    private val requests = LinkedHashMap<String, Request<T>>()

    val size: Int get() = requests.size

    fun register(id: String, owner: String, value: T, complete: (Outcome) -> Unit): Boolean {
        // With the default capacity 4, a fifth distinct id is refused, and so is a repeated id.
        if (id.isBlank() || owner.isBlank() || id in requests || requests.size >= capacity) return false
        requests[id] = Request(owner, value, complete)
        return true
    }

    fun get(id: String): Request<T>? = requests[id]

    fun settle(id: String, outcome: Outcome): Boolean {
        val request = requests.remove(id) ?: return false
        // An exception thrown by the completion is swallowed, and the request stays removed.
        runCatching { request.complete(outcome) }
        return true
    }

    fun cancelOwner(owner: String) {
        // Keys are copied first because settle removes entries from the map during the loop.
        requests.filterValues { it.owner == owner }.keys.toList().forEach { settle(it, Outcome.CANCELLED) }
    }
}
