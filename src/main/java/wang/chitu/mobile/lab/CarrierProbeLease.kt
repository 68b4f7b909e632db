/*
 * Grants one exclusive probe token at a time, and only when the service is idle, no starts are
 * pending and exactly two non-blank owners are given.
 */
package wang.chitu.mobile.lab

internal class CarrierProbeLease {
    private var id: String? = null
    private var owners: Set<String> = emptySet()

    fun acquire(
        token: String,
        allowed: Set<String>,
        serviceActive: Boolean,
        pendingStarts: Int
    ): Boolean {
        if (id != null || serviceActive || pendingStarts != 0 || token.isBlank() || allowed.size != 2) return false
        if (allowed.any(String::isBlank)) return false
        id = token
        owners = allowed.toSet()
        return true
    }

    fun owns(token: String): Boolean = id == token

    /**
     * With no lease held every owner passes; while a lease is held, only its two owners pass.
     */
    fun allows(owner: String): Boolean = id == null || owner in owners

    fun release(token: String): Boolean {
        // A wrong token leaves the lease in place.
        if (!owns(token)) return false
        id = null
        owners = emptySet()
        return true
    }
}
