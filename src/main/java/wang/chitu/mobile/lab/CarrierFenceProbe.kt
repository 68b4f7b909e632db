/*
 * Runs a chain of checks against ChiTuConnectionService and reports the result to a React Native
 * promise. The chain starts a carrier under one owner, stops it, starts a new lifetime under a
 * second owner, and then checks that the retired owner's stop calls, waiters and intents leave the
 * new lifetime running. Each step runs inside the success callback of the step before it. The
 * shared done flag makes every later callback a no-op once finish has run. A failed expectation
 * throws Assertion, and its code becomes failedCheck, while passed codes are collected in checks
 * in order. The public run method rejects the promise at once with a debug-only code.
 */
package wang.chitu.mobile.lab

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import java.util.UUID

internal class CarrierFenceProbe(
    private val context: ReactApplicationContext,
    private val promise: Promise,
    private val onFinished: () -> Unit
) {
    /**
     * Sent with retired-owner intents and passed to releaseProbe, so the service can tell this
     * probe's calls apart.
     */
    private val token = UUID.randomUUID().toString()
    private val oldOwner = UUID.randomUUID().toString()
    private val newOwner = UUID.randomUUID().toString()
    private val main = Handler(Looper.getMainLooper())
    private val checks = mutableListOf<String>()
    private var acquired = false
    /**
     * Once true, guarded and both bridge callbacks drop every pending step, and finish returns
     * early, so the promise settles at most once.
     */
    private var done = false
    private var oldLifetime: String? = null
    private var newLifetime: String? = null
    /**
     * Counts calls of the waiter on the old lifetime; later checks require exactly 1, which proves
     * no retired call fired it again.
     */
    private var oldStopped = 0

    /**
     * Ends the probe with PROBE_TIMEOUT if it still runs; finish removes it from the main handler.
     */
    private val timeout = Runnable { finish("PROBE_TIMEOUT") }

    /**
     * Sets done before calling onFinished, so any callback still in flight is ignored, then
     * rejects with the debug-only code.
     */
    fun run() {
        done = true
        onFinished()
        promise.reject("CARRIER_FENCE_DEBUG_ONLY", "仅允许在独立调试包运行")
    }

    private fun startOldOwner() {
        start(oldOwner) {
            oldLifetime = ChiTuConnectionService.status().second
            expect("OLD_CARRIER_STARTED", oldLifetime != null)
            // The waiter is registered before stopOwner so that stopping the old owner must
            // release it; bridge ignores it after done.
            ChiTuConnectionService.waitUntilStopped(oldLifetime!!, bridge {
                oldStopped++
            })
            ChiTuConnectionService.stopOwner(oldOwner)
            // Passes only when the counter is exactly 1 and status().first reports the service
            // inactive after the stop.
            expect("OLD_WAITER_RELEASED_ONCE", oldStopped == 1 && !ChiTuConnectionService.status().first)
            startNew()
        }
    }

    private fun startNew() {
        start(newOwner) {
            newLifetime = ChiTuConnectionService.status().second
            expect("NEW_LIFETIME_CREATED", newLifetime != null && newLifetime != oldLifetime)
            // 已退休 owner 的 stop 不能关闭新一代载体。
            ChiTuConnectionService.stopOwner(oldOwner)
            expect("RETIRED_OWNER_CANNOT_STOP_NEW", newIsActive())
            // 对已结束的旧 lifetime 注册 waiter 时不会挂起，回调应立即执行一次。
            var waiterCalls = 0
            ChiTuConnectionService.waitUntilStopped(oldLifetime!!, bridge { waiterCalls++ })
            expect("RETIRED_WAITER_DOES_NOT_ATTACH", waiterCalls == 1 && oldStopped == 1 && newIsActive())
            // Runs in sequence: an expired retired intent, then a cancelled one, then a repeated
            // start by newOwner, which must keep the same lifetime.
            retiredIntent(CarrierStartQueue.Outcome.EXPIRED, "EXPIRED_INTENT_IGNORED") {
                retiredIntent(CarrierStartQueue.Outcome.CANCELLED, "CANCELLED_INTENT_IGNORED") {
                    start(newOwner) {
                        val keepsLifetime = newIsActive() && oldStopped == 1
                        expect("REPEATED_START_KEEPS_LIFETIME", keepsLifetime)
                        finish(null)
                    }
                }
            }
        }
    }

    /**
     * The dispatch callback goes through guarded, so a result that arrives after finish changes
     * nothing.
     */
    private fun retiredIntent(outcome: CarrierStartQueue.Outcome, code: String, next: () -> Unit) {
        // 以已退休 owner 的身份投递意图，并检查新载体不受影响。
        ChiTuConnectionService.dispatchRetiredProbeIntent(context, token, oldOwner, outcome) { dispatched ->
            guarded { checkRetiredIntent(code, dispatched, next) }
        }
    }

    private fun checkRetiredIntent(code: String, dispatched: Boolean, next: () -> Unit) {
        // Fails if the dispatch did not happen, if the active lifetime changed, or if the old
        // waiter fired again.
        val passed = dispatched && newIsActive() && oldStopped == 1
        expect(code, passed)
        next()
    }

    /**
     * next runs only when the service resolves the start promise; a rejection ends the probe with
     * NATIVE_CALL_REFUSED.
     */
    private fun start(owner: String, next: () -> Unit) {
        ChiTuConnectionService.start(context, owner, bridge {
            guarded(next)
        })
    }

    /**
     * Adapts a plain success block into a Promise: the resolve callback ignores its arguments and
     * runs the block under guarded, the reject callback finishes with NATIVE_CALL_REFUSED, and
     * both do nothing once done is set.
     */
    private fun bridge(success: () -> Unit): Promise {
        return PromiseImpl(Callback {
            if (!done) guarded(success)
        }, Callback {
            if (!done) finish("NATIVE_CALL_REFUSED")
        })
    }

    /**
     * An Assertion maps to its own check code and any other Exception to NATIVE_CALL_FAILED; in
     * both cases the probe finishes.
     */
    private fun guarded(block: () -> Unit) {
        if (done) return
        try {
            block()
        } catch (e: Assertion) {
            finish(e.code)
        } catch (e: Exception) {
            finish("NATIVE_CALL_FAILED")
        }
    }

    /**
     * Has no effect if the probe has already finished.
     */
    fun cancel() {
        finish("OWNER_RETIRED")
    }

    private fun newIsActive(): Boolean {
        val lifetime = ChiTuConnectionService.status()
        // True only while the service is active and its current lifetime id equals the one
        // recorded after the second start.
        return lifetime.first && lifetime.second != null && lifetime.second == newLifetime
    }

    private fun expect(code: String, condition: Boolean) {
        // Throws before adding, so checks holds only passed codes, in the order they passed.
        if (!condition) throw Assertion(code)
        checks.add(code)
    }

    private fun finish(failure: String?) {
        if (done) return
        done = true
        main.removeCallbacks(timeout)
        // With the lease held, both owners are stopped first. If the service is still active when
        // every check passed, final becomes CLEANUP_NOT_IDLE: failure null plus status().first
        // true gives passed false.
        if (acquired) {
            ChiTuConnectionService.stopOwner(oldOwner)
            ChiTuConnectionService.stopOwner(newOwner)
            val final = if (ChiTuConnectionService.status().first && failure == null) "CLEANUP_NOT_IDLE" else failure
            ChiTuConnectionService.releaseProbe(token)
            onFinished()
            promise.resolve(Arguments.createMap().apply {
                putBoolean("passed", final == null)
                putString("scope", "ANDROID_SAME_CONTEXT_SERVICE_FENCE")
                val rows = Arguments.createArray()
                checks.forEach(rows::pushString)
                putArray("checks", rows)
                putString("failedCheck", final)
                // These three flags are always false in both branches.
                putBoolean("actualRnContextReplacementTested", false)
                putBoolean("businessExecuted", false)
                putBoolean("deviceGatePassed", false)
            })
            return
        }
        // Without the lease, no owner is stopped and no probe is released, and failure is reported
        // unchanged.
        onFinished()
        promise.resolve(Arguments.createMap().apply {
            putBoolean("passed", failure == null)
            putString("scope", "ANDROID_SAME_CONTEXT_SERVICE_FENCE")
            val rows = Arguments.createArray()
            checks.forEach(rows::pushString)
            putArray("checks", rows)
            putString("failedCheck", failure)
            putBoolean("actualRnContextReplacementTested", false)
            putBoolean("businessExecuted", false)
            putBoolean("deviceGatePassed", false)
        })
    }

    /**
     * Extends RuntimeException so that guarded's first catch turns it into its check code.
     */
    private class Assertion(val code: String) : RuntimeException()
}
